/*
 * Holds two public, mutable strings, name and site, which the constructor sets together.
 */
package com.torlafen.gorequest;

public class GOSite {
    public String name, site;

    public GOSite(String name, String site) {
        this.name = name;
        this.site = site;
    }
}
