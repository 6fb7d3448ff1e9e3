package selrolor.kultur.main;

public class LoginActivity extends CultureActivity {
}
