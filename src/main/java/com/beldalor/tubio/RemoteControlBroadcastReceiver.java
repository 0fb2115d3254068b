package com.beldalor.tubio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only media-button broadcasts are handled. Other actions are ignored.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
        {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down events act, so one press and release triggers once.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                switch (event.getKeyCode())
                {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                    {
                        BrowserActivity.instance().play();
                        break;
                    }

                    // The play/pause key always pauses and never toggles.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    {
                        BrowserActivity.instance().pause();
                        break;
                    }

                    case KeyEvent.KEYCODE_MEDIA_STOP:
                    {
                        BrowserActivity.instance().stop();
                        break;
                    }

                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    {
                        BrowserActivity.instance().previous();
                        break;
                    }

                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                    {
                        BrowserActivity.instance().next();
                        break;
                    }

                    // Other media keys are ignored.
                    default:
                        break;
                }
            }
        }
    }
}
