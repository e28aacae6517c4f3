/*
 * Checks that AnswerService.uploadLocalImages uploads each img whose file URL points at an
 * existing file and rewrites its src, while an img whose file is missing is kept unchanged.
 */
package com.melmerix.answer.api;

import com.avos.avoscloud.AVObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AnswerServiceTest {
    @Test
    public void uploadsEachLocalImageAndKeepsOneThatFails() throws Exception {
        AVObject.clearStore();
        // The file holds the four bytes jpeg, not image data, and the /avfiles/ check below shows
        // it is still uploaded.
        File image = File.createTempFile("answer", ".jpg");
        try (FileWriter out = new FileWriter(image)) {
            out.write("jpeg");
        }
        String missing = "<img src=\"file:///no/such/picture.jpg\"/>";
        String content = "看图" + missing + "\n<img src=\"file://" + image.getAbsolutePath() + "\"/>\n完";

        String uploaded = AnswerService.uploadLocalImages(content);

        assertTrue(uploaded, uploaded.startsWith("看图" + missing + "\n<img src=\"file://"));
        assertTrue(uploaded, uploaded.contains("/avfiles/"));
        assertFalse(uploaded.contains(image.getAbsolutePath()));
        assertTrue(uploaded.endsWith("\"/>\n完"));
    }
}
