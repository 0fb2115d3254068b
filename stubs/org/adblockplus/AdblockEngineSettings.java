// Stand-in for Adblock Plus for Android's engine settings (the library is served by no registry):
// it keeps the enabled flag that an edit saves.
package org.adblockplus;

public class AdblockEngineSettings {

    private volatile boolean enabled = true;

    public EditOperation edit() {
        return new EditOperation();
    }

    public class EditOperation {
        private boolean newEnabled = enabled;

        public EditOperation setEnabled(boolean enabled) {
            newEnabled = enabled;
            return this;
        }

        public void save() {
            enabled = newEnabled;
        }
    }
}
