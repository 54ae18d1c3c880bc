/*
 * Describes one file in the screenshots folder (name, path, size and modification time) and
 * formats it for display. The fields keep their empty or zero defaults when the File is not a
 * regular file or reading it fails. The formatters treat those defaults specially: modified 0
 * gives no date text, and size 0 gives "-".
 */
package com.cyvania.splendshot;

import java.io.File;

public class ScreenshotItem {
    public String name = "";
    public String path = "";
    public long size = 0;
    public long modified = 0;

    public ScreenshotItem() {}

    public ScreenshotItem(File file) {
        try {
            // Directories and missing paths leave every field at its default, including an empty
            // path.
            if (file.isFile()) {
                name = file.getName();
                path = file.getPath();
                modified = file.lastModified();
                size = file.length();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean isImage() {
        try {
            String ext = getExtension();
            // The match ignores case, and getExtension already lowercases.
            return ext.matches("(?i)(jpg|jpeg|gif|png|bmp|webp|tif|tiff)");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the text after the last dot of the whole path, lowercased. For example,
     * "/x/shot.PNG" gives "png", and a path with no dot gives "".
     */
    String getExtension() {
        String ext = "";
        try {
            String[] parts = path.split("\\.");
            if (parts.length > 1)
                ext = parts[parts.length - 1].toLowerCase();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return ext;
    }

    public String getDateText(SplendshotApp app, boolean addTime) {
        return (modified > 0) ?
                app.textFormatter.format(app.dateFormatter.formatRelativeDate(modified, addTime, false)) : "";
    }

    /**
     * Picks the largest unit whose value is under 1024, with fewer decimals as the number grows.
     * For example, 5,500,000 bytes is about 5.245 MB, so it is formatted with 2 decimals as "5.25
     * MB". 500 bytes gives "500 B".
     */
    String getSizeText(SplendshotApp app) {

        double sizeKb = ((double)size) / 1024L;
        double sizeMb = ((double)size) / (1024L * 1024L);
        double sizeGb = ((double)size) / (1024L * 1024L * 1024L);

        // A zero or negative size, as left by the default constructor or an unreadable file, shows
        // as "-".
        if(size <= 0)
            return "-";
        else
        if(size < 1024L)
            return size + " B";
        else
        if(sizeKb < 1024L) {
            if (sizeKb < 10)
                return app.numberParser.formatDecimal(sizeKb, 2) + " kB";
            else if (sizeKb < 100)
                return app.numberParser.formatDecimal(sizeKb, 1) + " kB";
            else
                return app.numberParser.formatDecimal(sizeKb, 0) + " kB";
        }
        else
        if(sizeMb < 1024L) {
            if(sizeMb < 10)
                return app.numberParser.formatDecimal(sizeMb, 2) + " MB";
            else if (sizeMb < 100)
                return app.numberParser.formatDecimal(sizeMb, 1) + " MB";
            else
                return app.numberParser.formatDecimal(sizeMb, 0) + " MB";
        }
        else {
            if(sizeGb < 10)
                return app.numberParser.formatDecimal(sizeGb, 2) + " GB";
            else if (sizeGb < 100)
                return app.numberParser.formatDecimal(sizeGb, 1) + " GB";
            else
                return app.numberParser.formatDecimal(sizeGb, 0) + " GB";
        }
    }
}
