package xyz.drameto.example;

import android.app.Activity;
import android.net.Uri;

import xyz.drameto.pigeon.annotation.Autowired;
import xyz.drameto.pigeon.annotation.RouteNode;

@RouteNode(url = "pigeon://main")
public class MainActivity extends Activity {
    @Autowired(key = "title")
    String title;
    @Autowired(key = "count")
    int count;
    /**
     * Boxed, so its descriptor is "Ljava/lang/Integer;", not the "I" of count.
     */
    @Autowired(key = "page")
    Integer page;
    @Autowired(key = "link")
    Uri link;
}
