/*
 * Turns a base64 image from the web layer into a temporary file in the app cache and hands it to
 * the Instagram app's add-to-story screen through a content URI. shareToStories checks the
 * arguments, writes the decoded bytes, wraps the file with FileProvider, grants the Instagram
 * package read access and starts the activity. The file is deleted when the call is rejected or
 * fails. After a successful launch it stays in the cache until UnfoldCameraPlugin's load removes
 * files with the unfold-story- prefix.
 */
package com.mellevik.icebreaker;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

@CapacitorPlugin(name = "InstagramStory")
public class InstagramStoryPlugin extends Plugin {

    @PluginMethod
    public void shareToStories(PluginCall call) {
        String encodedImage = call.getString("base64");
        String mimeType = call.getString("mimeType", "image/jpeg");

        if (encodedImage == null || encodedImage.isEmpty()) {
            call.reject("The photo is empty.");
            return;
        }

        // A missing or non-image type falls back to JPEG. Only image/png gets a .png suffix, so
        // image/webp is written as .jpg but still sent with its own type.
        if (mimeType == null || !mimeType.startsWith("image/")) {
            mimeType = "image/jpeg";
        }

        File storyFile = null;

        try {
            String extension = mimeType.equals("image/png") ? ".png" : ".jpg";
            storyFile = File.createTempFile("unfold-story-", extension, getContext().getCacheDir());
            // Malformed base64 makes decode throw IllegalArgumentException, and the catch below
            // then deletes the temp file, which is still empty.
            byte[] bytes = Base64.decode(encodedImage, Base64.DEFAULT);

            try (FileOutputStream output = new FileOutputStream(storyFile)) {
                output.write(bytes);
                output.flush();
            }

            Uri storyUri = FileProvider.getUriForFile(
                getActivity(),
                getContext().getPackageName() + ".fileprovider",
                storyFile
            );

            Intent storyIntent = new Intent("com.instagram.share.ADD_TO_STORY");
            storyIntent.setPackage("com.instagram.android");
            storyIntent.setDataAndType(storyUri, mimeType);
            storyIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            storyIntent.putExtra("source_application", getContext().getPackageName());
            getActivity().grantUriPermission(
                "com.instagram.android",
                storyUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            );

            // The file already exists at this point, so it is deleted before rejecting when no
            // activity answers the intent.
            if (storyIntent.resolveActivity(getContext().getPackageManager()) == null) {
                storyFile.delete();
                call.reject("Instagram is not installed on this phone.");
                return;
            }

            getActivity().startActivity(storyIntent);
            call.resolve();
        } catch (Exception error) {
            if (storyFile != null && storyFile.exists()) {
                storyFile.delete();
            }
            call.reject("Instagram Stories could not be opened.", error);
        }
    }
}
