package xyz.drameto.example;

import android.app.Activity;

import xyz.drameto.pigeon.annotation.Autowired;
import xyz.drameto.pigeon.annotation.RouteNode;

@RouteNode(url = "pigeon://detail")
public class DetailActivity extends Activity {
    @Autowired(key = "id")
    long id;
}
