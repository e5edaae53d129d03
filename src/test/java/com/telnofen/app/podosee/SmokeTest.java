package com.telnofen.app.podosee;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import photoservice.PhotoService;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        PhotoService.start();
        NoticeActivity a = Robolectric.buildActivity(NoticeActivity.class).setup().get();
        WebView w = a.findViewById(R.id.notice_webview);
        System.out.println("URL " + shadowOf(w).getLastLoadedUrl());
        assertNotNull(a.findViewById(R.id.noticeClose));
    }
}
