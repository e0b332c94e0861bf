package mx.ralririo.pages.donations;


/** Placeholder until issue 11 fills it. */
public class DonateWebViewActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 11: DonateWebViewActivity");
    }
}
