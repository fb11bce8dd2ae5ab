/*
 * Holds two shared string constants, one of them the start page that MainActivity's back-key check
 * compares against.
 */
package co.telnofen.bxsdkdemo;

public class Contants {
    public static final String url = "https://www.forum-site.example/forum.php?mod=guide&view=hot";
    public static final String ID = "YOUR_APP_ID";
}
