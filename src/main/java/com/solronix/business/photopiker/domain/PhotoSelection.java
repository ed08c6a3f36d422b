/*
 * Holds a photo's path, its owner and a list of paths, and derives a display name from the path
 * when the path is set.
 */
package com.solronix.business.photopiker.domain;

import java.util.ArrayList;

public class PhotoSelection {

    private String path;
    private String name;
    private String owner;
    private ArrayList<String> paths;

    public PhotoSelection(String path, String owner) {
        setPath(path);
        this.owner = owner;
        paths = new ArrayList<String>();
    }

    public ArrayList<String> getPaths() {
        return paths;
    }

    public void setPaths(ArrayList<String> paths) {
        this.paths = paths;
    }

    /**
     * The name is the text after the last slash, so "a/b.jpg" gives "b.jpg". With no slash,
     * lastIndexOf gives -1 and substring(0) keeps the whole path. A null path throws at
     * lastIndexOf.
     */
    public void setPath(String path) {

        this.path = path;
        int index = path.lastIndexOf("/");
        if (index >= path.length()) {
            this.name = path.substring(index);
        } else {
            this.name = path.substring(index + 1);
        }
    }

    public String getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }
}
