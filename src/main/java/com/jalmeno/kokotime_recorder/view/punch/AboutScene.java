/*
 * Builds the about dialog's scene: attach stacks a background bitmap, a logo image and four text
 * lines as children of this group, with each line centered on x = 383.5. The text lines are placed
 * relative to the logo's height, so a taller or shorter drawable moves them with it. The
 * privacy-policy line gets a touch listener that sends a view intent for the policy page through
 * the main activity. super.attach must run before any addChild, because addChild hands each child
 * the context that the group stored.
 */
package com.jalmeno.kokotime_recorder.view.punch;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.view.scene.BitmapNode;
import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.TextNode;
import com.jalmeno.kokotime_recorder.view.scene.ViewContext;

public class AboutScene extends GroupNode {
    /**
     * Any failure to start the viewer, such as no installed app that can handle the intent, is
     * printed and swallowed instead of being thrown back into the touch handler.
     */
    private void openPrivacyPolicy() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://app-vendor.example/privacy.html"));
            MainActivity.getInstance().startActivity(intent);
        }
        catch (Exception thr) {
            thr.printStackTrace();
        }
    }

    @Override
    public void attach(ViewContext context) {
        super.attach(context);
        // Added first so it is drawn beneath everything else, since GroupNode draws its children
        // in insertion order.
        addChild(new BitmapNode(BitmapFactory.decodeResource(context.resources, R.drawable.main_dialog_background)));

        BitmapNode about = new BitmapNode(BitmapFactory.decodeResource(context.resources, R.drawable.main_about));
        // Centers the logo on (383.5, 237), then lifts it 25 px; a 200 px tall image gets y = 237
        // - 100 - 25 = 112 and so ends at 312.
        about.x = 383.5f - (about.bitmap.getWidth() / 2f);
        about.y = 237f - (about.bitmap.getHeight() / 2f) - 25;
        addChild(about);

        TextNode message = new TextNode();
        message.text = AppPrefs.getInstance().getStringById(R.string.view_main_about_message);
        message.paint.setTextAlign(Paint.Align.CENTER);
        message.paint.setTextSize(24);
        message.paint.setAntiAlias(true);
        message.x = 383.5f; // center
        message.y = 75;
        addChild(message);

        TextNode version = new TextNode();
        version.text = "Version " + AppPrefs.getInstance().getVersionName();
        version.paint.setTextAlign(Paint.Align.CENTER);
        version.paint.setTextSize(20);
        version.paint.setAntiAlias(true);
        version.x = 383.5f; // center
        // Offsets are measured from the unlifted center line, so with that 200 px image this line
        // sits at 342, 30 px below the logo's real bottom edge.
        version.y = 237f + (about.bitmap.getHeight() / 2f) + 5;
        addChild(version);

        TextNode license = new TextNode();
        license.text = AppPrefs.getInstance().getStringById(R.string.apache_license);
        license.paint.setTextAlign(Paint.Align.CENTER);
        license.paint.setTextSize(13);
        license.paint.setAntiAlias(true);
        license.x = 383.5f; // center
        // Sits 35 px under the version line and 20 px above the privacy line.
        license.y = 237f + (about.bitmap.getHeight() / 2f) + 40;
        addChild(license);

        TextNode privacyPolicy = new TextNode();
        privacyPolicy.text = AppPrefs.getInstance().getStringById(R.string.privacy_policy);
        privacyPolicy.paint.setTextAlign(Paint.Align.CENTER);
        // setFlags replaces every flag on the paint, so anti-aliasing has to be turned on after
        // it, as the lines below do.
        privacyPolicy.paint.setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicy.paint.setTextSize(13);
        privacyPolicy.paint.setAntiAlias(true);
        privacyPolicy.x = 383.5f; // center
        privacyPolicy.y = 237f + (about.bitmap.getHeight() / 2f) + 60;
        // Opens the policy once, on the release inside the text bounds.
        privacyPolicy.touchListener = new TextNode.TouchListener() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    openPrivacyPolicy();
                }
            }
        };
        addChild(privacyPolicy);
    }
}
