/*
 * Drives one activity of the app the way the launcher and a user do, for the screen tests and the
 * start command. A Screen resolves the activity class from a name under Host.P and launches it
 * with a launcher intent through Robolectric's ActivityController. Every action ends with settle,
 * so work posted by the Host and the main looper has run before anything is read. The readers go
 * through the current activity, which rotate replaces, so views must not be held across a
 * rotation.
 */
package com.mivorio.dev746621.app857611;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A screen launched as the launcher does, with the host doing Android's part, read as a user sees it. */
final class Screen {
    final Host host = new Host();
    final ActivityController<? extends MivorioActivity> controller;
    MivorioActivity activity;

    Screen(String name, Intent launch) throws ClassNotFoundException {
        // Throws ClassNotFoundException when no class of that name exists under Host.P, and
        // ClassCastException from asSubclass when the class is not a MivorioActivity.
        Class<? extends MivorioActivity> screenClass = Class.forName(Host.P + name).asSubclass(MivorioActivity.class);
        // The caller's intent keeps its extras, such as an auto-play track, and becomes a launcher
        // intent aimed at that class in host.app's package.
        launch.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, Host.P + name);
        // setup takes the activity through create, start, resume and visible, so the screen is on
        // display before the first settle.
        controller = Robolectric.buildActivity(screenClass, launch).setup();
        activity = controller.get();
        settle();
    }

    /** Lets the host run until the screen waits on nothing, a few seconds of its clock passing. */
    void settle() {
        // The host settles both before and after 2.5 s of main-looper clock. Work posted while the
        // looper runs is therefore handled too.
        host.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        host.settle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Picks an options menu item, or an item of its submenus, as a tap on the toolbar's menu does. */
    void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    View row(int position) {
        // findViewByPosition gives null for a row that is not laid out, so row, tapRow and
        // contextItem only work on rows currently on screen.
        return list().getLayoutManager().findViewByPosition(position);
    }

    void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    /** Long-presses the row and picks the context menu item with that title. */
    void contextItem(int position, int titleRes) {
        // Builds the row's context menu directly and hands the matching item to the activity, as a
        // long press would. Titles are compared as text, and the first match wins.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes))) {
                activity.onContextItemSelected(menu.getItem(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no context item " + activity.getString(titleRes));
    }

    AudioItem item(int position) {
        // Reads the adapter's data, not a view, so it also works for rows that are off screen.
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** The first row of the kind. */
    int rowOf(AudioItem.TrackType type) {
        // Scans adapter positions from 0 and returns the lowest one of that type.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (item(i).trackType == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " row");
    }

    AudioService player() {
        return host.service(AudioService.class);
    }

    /** Leaves the screen for another app and comes back to it. */
    void leaveAndReturn() {
        // Pauses and stops, settles, then restarts, starts and resumes, with the host settling
        // between the two halves as it would while another app is in front.
        controller.pause().stop();
        settle();
        controller.restart().start().resume();
        settle();
    }

    void rotate() {
        // recreate destroys the activity and builds a new instance, so the field is read again;
        // views and dialogs come from the new activity afterwards.
        controller.recreate();
        activity = controller.get();
        settle();
    }

    String toolbarTitle() {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /** The rows on screen: the mark of the current track, then the title. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Reads only the children attached to the RecyclerView, in child order. The mark and a
        // space come first only when the mark is visible; otherwise the entry is just the title.
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView mark = row.findViewById(R.id.row_mark);
            rows.add((mark.getVisibility() == View.VISIBLE ? mark.getText() + " " : "")
                    + ((TextView) row.findViewById(R.id.row_title)).getText());
        }
        return rows;
    }
}
