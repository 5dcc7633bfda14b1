/*
 * Builds a headless emulator device once per JVM, so the game's Image, font, RecordStore and
 * MIDlet calls work inside JUnit. setUp wires an EmulatorContext with a no-UI display and J2SE
 * input, fonts and display, makes a J2SEDevice current, and keeps record stores in memory. boot
 * then builds the MIDlet, its GameScreen, scene and AppState and starts the Screen engine.
 * getAppProperty reads the static properties table, so tests change attributes between boots
 * without repeating setUp.
 */
import java.io.InputStream;
import java.util.Hashtable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Sets up MicroEmulator's device once, so images, fonts, record stores and MIDlets work. */
final class TestDevice
{
	// The MIDlet's descriptor attributes, as a test sets them.
	static final Hashtable properties = new Hashtable();
	/**
	 * Guards setUp, which is synchronized so two callers cannot build the device twice.
	 */
	private static boolean ready;

	static synchronized void setUp() throws Exception
	{
		if (ready)
			return;
		final DisplayComponent display = new NoUiDisplayComponent();
		final InputMethod input = new J2SEInputMethod();
		final FontManager fonts = new J2SEFontManager();
		EmulatorContext context = new EmulatorContext()
		{
			// Built inside the anonymous class so it can receive this context.
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			// Resources come from the test classpath.
			public InputStream getResourceAsStream(String name) { return TestDevice.class.getResourceAsStream(name); }
			// Every URL request returns false here.
			public boolean platformRequest(String url) { return false; }
		};
		DeviceFactory.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(),
			DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		Common common = new Common(context)
		{
			// Reads the shared table on each call, so changes made after setUp take effect.
			public String getAppProperty(String key) { return (String)properties.get(key); }
		};
		// The memory stores outlive each test because setUp runs once, which is why tests delete
		// them before booting.
		MemoryRecordStoreManager records = new MemoryRecordStoreManager();
		records.init(common);
		common.setRecordStoreManager(records);
		ready = true;
	}

	// Starts the game as DCThrill.startApp does, without the display and its thread.
	static GameScreen boot()
	{
		DCThrill midlet = new DCThrill();
		GameScreen screens = new GameScreen(midlet);
		// The scene and AppState exist before Screen.start, which runs the first screen.
		Game.scene = new GameScene();
		new AppState(midlet, screens);
		Screen.start(screens);
		return screens;
	}
}
