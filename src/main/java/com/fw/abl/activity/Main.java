package com.fw.abl.activity;

/**
 * The main screen as the target of the Alert service's foreground notification.
 */
public class Main extends WMain {
}
