package com.fw.abl.activity;

/**
 * The main screen after login for the Google map type; Home reads the map type itself.
 */
public class WMainG extends WMain {
}
