package com.beldalor.tubio;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class TubioBackupAgent extends BackupAgentHelper
{
    @Override
    public void onCreate()
    {
        // Backs up the "com.beldalor.tubio" shared preferences file under the helper key
        // "remaining".
        addHelper("remaining", new SharedPreferencesBackupHelper(this, "com.beldalor.tubio"));
    }
}
