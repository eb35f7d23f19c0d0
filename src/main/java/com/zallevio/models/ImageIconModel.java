package com.zallevio.models;

 /**
 * The class for the image/text menu.
 */
public final class ImageIconModel {

    /**
     * Use this constructor when creating an enabled image with text menu item.
     * @param id The id to be assigned.
     * @param txt The text to be displayed.
     * @param icon The image to be displayed.
     * @param cmd The command will be executed on onItemClick
     */
    public ImageIconModel(int id, String txt, int icon, Class cmd) {
        // Same as the five-argument constructor with enabled set to true, so items built here
        // always start enabled.
        this.id = id;
        this.txt = txt;
        this.icon = icon;
        this.cmd = cmd;
        this.enabled = true;
    }

    /**
     * Use this constructor when creating an image with text menu item with a given enabled state.
     * @param id The id to be assigned.
     * @param txt The text to be displayed.
     * @param icon The image to be displayed.
     * @param cmd The command will be executed on onItemClick
     * @param enabled The enabled state of the item.
     */
    public ImageIconModel(int id, String txt, int icon, Class cmd, boolean enabled) {
        // cmd is a raw Class, and any class is accepted. Only this constructor can create an item
        // that starts disabled.
        this.id = id;
        this.txt = txt;
        this.icon = icon;
        this.cmd = cmd;
        this.enabled = enabled;
    }

    /**
     * The id to be assigned
     */
    public int id;
    /**
     * The text to be displayed
     */
    public String txt;
    /**
     * The image to be displayed
     */
    public int icon;
    /**
     * The command to be executed on onItemClick
     */
    public Class cmd;
    /**
     * The enabled state of the item.
     */
    public boolean enabled;

}
