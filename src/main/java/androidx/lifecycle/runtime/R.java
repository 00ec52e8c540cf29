package androidx.lifecycle.runtime;

public final class R {
    private R() {}

    public static final class id {
        /** <p>The raw integer identifier of the resource.
         */
        public static int view_tree_lifecycle_owner = 0x6f080120;

        private id() {}
    }
}
