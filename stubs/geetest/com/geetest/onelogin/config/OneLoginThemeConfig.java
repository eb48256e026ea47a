/*
 * Stand-in for the auth page's theme of Geetest's OneLogin carrier SDK (not served by any registry
 * here). The stand-in shows no auth page, so there is nothing to style.
 */
package com.geetest.onelogin.config;

public class OneLoginThemeConfig {
}
