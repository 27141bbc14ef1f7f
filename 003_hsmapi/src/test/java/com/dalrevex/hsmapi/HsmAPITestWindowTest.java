/*
 * Drives the HsmAPITest Swing window against an in-process HsmStub listening on a loopback port.
 * Each test builds the window on the event thread and points its IP and port fields at the stub.
 * It then reads and writes the window's private fields by reflection. Clicks and combo selections
 * run through invokeAndWait, so their listeners have finished before the assertions read labels
 * and boxes. After each test the window is disposed and the stub closed.
 */
package com.dalrevex.hsmapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.HsmStub;

/** The Swing test window, built as its main builds it, against the HSM stand-in (runs under Xvfb). */
public class HsmAPITestWindowTest {
	/**
	 * Recreated before each test, so no kept keys or connection carry over between tests.
	 */
	private HsmStub hsm;
	private HsmAPITest f;

	@Before
	public void open() throws Exception {
		// Header length 0 and no length prefix, so the window's default framing fields need no
		// change.
		hsm = HsmStub.start(0, 0, false);
		// The stub's printed output goes to a buffer that is never read.
		hsm.printer = new PrintStream(new ByteArrayOutputStream(), true);
		// Swing components are created and shown on the event dispatch thread; invokeAndWait
		// blocks until the window exists, so f is set before the text fields are looked up.
		SwingUtilities.invokeAndWait(() -> {
			f = new HsmAPITest();
			f.setPreferredSize(new Dimension(800, 600));
			f.pack();
			f.setVisible(true);
		});
		text("hsmIpTxt").setText("127.0.0.1");
		text("hsmPortTxt").setText(Integer.toString(hsm.port()));
	}

	@After
	public void close() throws Exception {
		// Disposing before closing the stub means the window is gone before the stub stops
		// accepting calls.
		SwingUtilities.invokeAndWait(() -> f.dispose());
		hsm.close();
	}

	private Object get(String name) throws Exception {
		// getDeclaredField sees only fields declared in HsmAPITest itself, not inherited ones;
		// setAccessible allows reading private fields.
		Field fld = HsmAPITest.class.getDeclaredField(name);
		fld.setAccessible(true);
		return fld.get(f);
	}

	private JTextField text(String name) throws Exception {
		return (JTextField) get(name);
	}

	private JTextField box(int i) throws Exception {
		// "txt" is the window's array of parameter boxes, indexed by parameter position.
		return ((JTextField[]) get("txt"))[i];
	}

	private String label(String name) throws Exception {
		return ((JLabel) get(name)).getText();
	}

	private void click(String button) throws Exception {
		JButton b = (JButton) get(button);
		// doClick inside invokeAndWait runs the button's listeners synchronously, so the HSM call
		// and its label updates are done on return.
		SwingUtilities.invokeAndWait(() -> b.doClick());
	}

	/** Selects combo entry i, which the window lists from method slot i + 4. */
	private void select(int i) throws Exception {
		JComboBox<?> combo = (JComboBox<?>) get("combo");
		SwingUtilities.invokeAndWait(() -> combo.setSelectedIndex(i));
	}

	@Test
	public void connectRunOverTheConnectionAndDisconnect() throws Exception {
		// The connection label starts in its disconnected state, changes after connect and returns
		// to it after disconnect.
		assertEquals("已断开", label("conectLabel"));
		click("connectButton");
		assertEquals("连接中", label("conectLabel"));

		// 0090 over the long connection: typed key length and index, outputs written back
		select(3);
		// Entry 3 maps to method slot 7, whose number the label shows.
		assertEquals("0090", label("methodNumTxt"));
		// Socket 0 is the long connection just opened, as the other tests use sock = 0 after
		// connecting.
		text("clientSocketTxt").setText("0");
		box(0).setText("32");
		box(1).setText("0001");
		click("runButton");
		assertEquals("ret=0", text("showEndTxt").getText());
		assertEquals("执行成功", label("showEndLabel"));
		// Box 2 gets a 32-character hex key and box 3 a 16-character check value, written back by
		// the run.
		assertTrue(box(2).getText(), box(2).getText().matches("[0-9A-F]{32}"));
		assertTrue(box(3).getText(), box(3).getText().matches("[0-9A-F]{16}"));

		click("disConnectButton");
		assertEquals("已断开", label("conectLabel"));
	}

	@Test
	public void anErrorCodeFromTheHsmShowsAsAFailure() throws Exception {
		// 0016 on a short connection for an index where nothing is kept
		select(9);
		// Entry 9 maps to method slot 13.
		assertEquals("0016", label("methodNumTxt"));
		box(0).setText("0002");
		click("runButton");
		assertEquals("执行失败", label("showEndLabel"));
		assertEquals("ret=34", text("showEndTxt").getText());
	}

	@Test
	public void typedTextTurnsIntoTheParameterTypes() throws Exception {
		// Each typed string is converted by position: "3000" gives 3000, non-numeric "hint" gives
		// 0, and "Yes" gives its first char. Both array types ignore their text and give a
		// 1024-byte and a 5-int array. "a;;b;c" gives the three entries a, empty and b, and "none"
		// gives an empty array.
		Type[] types = { int.class, int.class, char.class, String.class, byte[].class, int[].class,
				String[].class, String[].class };
		String[] typed = { "3000", "hint", "Yes", "abc", "ignored", "ignored", "a;;b;c", "none" };
		Object[] args = new Object[types.length];
		f.turntype(types, typed, args);
		assertEquals(3000, args[0]);
		assertEquals(0, args[1]);
		assertEquals('Y', args[2]);
		assertEquals("abc", args[3]);
		assertEquals(1024, ((byte[]) args[4]).length);
		assertEquals(5, ((int[]) args[5]).length);
		assertArrayEquals(new String[] { "a", "", "b" }, (String[]) args[6]);
		assertArrayEquals(new String[0], (String[]) args[7]);
	}
}
