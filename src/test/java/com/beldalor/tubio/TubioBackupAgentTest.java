package com.beldalor.tubio;

import static org.junit.Assert.assertTrue;


import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TubioBackupAgentTest {

    @Test
    public void registersThePreferencesFileForBackup() throws Exception {
        TubioBackupAgent agent = new TubioBackupAgent();
        agent.attach(RuntimeEnvironment.getApplication());
        agent.onCreate();
        Field helpers = android.app.backup.BackupAgentHelper.class.getDeclaredField("mDispatcher");
        helpers.setAccessible(true);
        Object dispatcher = helpers.get(agent);
        Field map = dispatcher.getClass().getDeclaredField("mHelpers");
        map.setAccessible(true);
        Object helper = ((Map<?, ?>) map.get(dispatcher)).get("remaining");
        assertTrue(helper instanceof android.app.backup.SharedPreferencesBackupHelper);
        Field prefGroups = helper.getClass().getDeclaredField("mPrefGroups");
        prefGroups.setAccessible(true);
        String[] groups = (String[]) prefGroups.get(helper);
        assertTrue(groups.length == 1 && groups[0].equals("com.beldalor.tubio"));
    }
}
