/*
 * Gson-mapped routing rule: a path with display options (root, modal, hidden navbar, refresh,
 * javascript, title), plus a list of Parameter overrides, each keyed by a match map and carrying
 * the same options.
 */
package cn.com.obrafen.ideat.datasource;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

public class RouterRule {
    public class Parameter {
        public Map<String, String> match;

        @SerializedName("root")
        public boolean root;

        @SerializedName("modal")
        public boolean modal;

        @SerializedName("javascript")
        public String javascript;

        @SerializedName("navbar-hidden")
        public boolean navbarHidden;

        @SerializedName("refresh")
        public boolean refresh;
    }

    @SerializedName("root")
    public boolean root;

    @SerializedName("modal")
    public boolean modal;

    @SerializedName("javascript")
    public String javascript;

    @SerializedName("path")
    public String path;

    @SerializedName("title")
    public String title;

    @SerializedName("navbar-hidden")
    public boolean navbarHidden;

    @SerializedName("refresh")
    public boolean refresh;

    public ArrayList<Parameter> parameters;

    /**
     * The parameters list is not copied, so the copy's parameters stay null. A null javascript
     * becomes "", so callers of the copy can use it without a null check.
     */
    public RouterRule copy() {
        RouterRule rule = new RouterRule();
        rule.root = root;
        rule.path = path;
        rule.modal = modal;
        rule.refresh = refresh;
        rule.javascript = javascript;
        rule.title = title;
        rule.navbarHidden = navbarHidden;
        if(rule.javascript==null) rule.javascript = "";

        return rule;
    }
}
