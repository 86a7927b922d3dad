package com.peldaria.qummute.model;

/**
 * A page request of a web view screen. The web view screens hold one but read nothing from it yet.
 */
public class WebViewRequest {
}
