/*
 * Navigation sections that pages report for breadcrumbs and the session's current location.
 */
package com.garvozo.ignition.gateway.web.pages;

public enum NavLocation {
    Home,
    Status,
    Config,
    Landing
}
