package mx.ralririo;


/** Placeholder until issue 8 fills it. */
public class DownloadPage extends androidx.appcompat.app.AppCompatActivity {
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 8: DownloadPage");
    }
}
