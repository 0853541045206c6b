/*
 * Serializable row model shared by both lists and the saved JSON: type 0 is a built-in control
 * with a bundled icon id, type 1 is an installed package whose icon is looked up by name.
 */
package com.drarovex.koreatech.tools.controlcenter.controlsettings;

import java.io.Serializable;

public class AppItem implements Serializable {
    public int type;
    public String name;
    public String displayName;
    public int iconResId;

    public AppItem(int type, String name, String displayName, int iconResId) {
        this.type = type;
        this.name = name;
        this.displayName = displayName;
        this.iconResId = iconResId;
    }


    @Override
    public boolean equals(Object obj) {
        // Equality compares name only, so contains and remove in the activity match entries even
        // when their labels or icons differ.
        if (obj == null || obj.getClass()!= this.getClass()) return false;
        AppItem inObj = (AppItem)obj;
        if(this.name.equals(inObj.name)) return true;
        else return false;
    }
}
