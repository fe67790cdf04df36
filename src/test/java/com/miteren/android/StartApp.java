package com.miteren.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, in Robolectric (the host here), and prints the home
 * screen. Run by the README's start command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainClient home = Robolectric.buildActivity(MainClient.class).setup().get();
        // The title heads the output.
        System.out.println("== " + home.getTitle() + " ==");
        print(home.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    /**
     * This walks the views depth first. A visible TextView prints, in brackets when clickable.
     * Groups are walked whatever their visibility, so a visible TextView inside a hidden group
     * still prints.
     */
    private static void print(View view) {
        // Button is a TextView, so it is printed here and never walked as a group.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println((view.isClickable() ? "[" : "") + ((TextView) view).getText()
                    + (view.isClickable() ? "]" : ""));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
