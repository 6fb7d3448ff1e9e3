package selrolor.kultur.spots;

import selrolor.kultur.main.CultureActivity;

public class SpotInfoActivity extends CultureActivity {
}
