package selrolor.kultur.events;

import selrolor.kultur.main.CultureActivity;

public class EventInfoActivity extends CultureActivity {
}
