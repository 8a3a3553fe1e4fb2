/*
 * Holds two shared string constants: an application identifier and a start-page address.
 */
package co.telnofen.bxsdkdemo;

public class Contants {

    public static final String ID = "YOUR_APP_ID";
    public static final String url = "https://m.atzuche.com/m/index/";
}
