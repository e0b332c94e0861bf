package mx.ralririo;


/** Placeholder until issue 5 fills it. */
public class MainPage extends androidx.appcompat.app.AppCompatActivity {
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 5: MainPage");
    }
}
