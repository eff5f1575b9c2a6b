package com.mivorio.dev746621.app857611;

import android.widget.Toast;

final class Audio430210$19 implements Runnable {
    final Audio430210 this$0;

    Audio430210$19(Audio430210 audio430210) {
        this$0 = audio430210;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast. No track fields are changed.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
