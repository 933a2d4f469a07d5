// Stand-in for Realm Java's io.realm.RealmConfiguration: names the realm file under the app's files folder.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    final File file;

    private RealmConfiguration(File file) {
        this.file = file;
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";

        public Builder() {
            if (Realm.context == null)
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            directory = Realm.context.getFilesDir();
        }

        public Builder name(String name) {
            // A null or empty name is kept here and only fails later when the file is built;
            // Realm's own builder throws IllegalArgumentException for such a name.
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, name));
        }
    }
}
