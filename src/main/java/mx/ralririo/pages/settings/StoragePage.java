package mx.ralririo.pages.settings;


/** Placeholder until issue 9 fills it. */
public class StoragePage extends androidx.appcompat.app.AppCompatActivity {
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 9: StoragePage");
    }
}
