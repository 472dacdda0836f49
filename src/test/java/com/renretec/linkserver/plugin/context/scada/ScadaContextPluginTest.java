/*
 * Checks the SCADA plug-in through one LinkServer that is started once for the whole class. It
 * covers the demo resources the build creates for the admin user, a build for a second user, and
 * the createHmi and opcDiscovery actions, which are driven by multi-line console scripts. All
 * tests share that server, so widgets or users added by one test stay visible to the others.
 * console feeds a script to a Console and returns everything it printed. get resolves a context
 * path and returns the first record of one of its variables, or null when no context has that
 * path.
 */
package com.renretec.linkserver.plugin.context.scada;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.linkserver.Console;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.device.DevicesContext;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SCADA plug-in as the start command joins it, driven through the console.
 */
public class ScadaContextPluginTest {

  /**
   * Runs once before any test, and nothing here stops the server. The createHmi tests therefore
   * each use their own widget name.
   */
  @BeforeClass
  public static void start() throws Exception {
    LinkServer.start();
  }

  private static String console(String script) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The Console reads commands until the StringReader is exhausted, and run returns only then.
    // The PrintStream has autoflush on, so the output is in the buffer when it is read.
    new Console(new BufferedReader(new StringReader(script)), new PrintStream(out, true)).run();
    return out.toString();
  }

  private static DataRecord get(String path, String variable) throws Exception {
    Context con = LinkServer.getContextManager().get(path, LinkServer.getCallerController());
    // Only a missing context yields null. A missing variable on an existing context is not guarded
    // here.
    return con == null ? null : con.getVariable(variable, LinkServer.getCallerController()).rec();
  }

  @Test
  public void startBuildsDemoResourcesForAdmin() throws Exception {
    assertThat(get("users.admin.devices.demoVirtualDevice", "driver").getString("driverId"), is(ScadaContextPlugin.VIRTUAL_DEVICE_PLUGIN));
    // Every "]" becomes ";", so each member path, including the last one, ends in ";". A
    // containsString on "path=...svgDemo;" then cannot match a longer widget name that merely
    // starts the same way.
    String members = LinkServer.getContextManager().get("users.admin.groups.widgets.demoWidgets", null).getVariable("members", null).toString().replace("]", ";");
    for(String widget : new String[] { "filterPlant", "chartsDemo", "componentsDemo", "bindingsDemo", "scriptsDemo", "svgDemo" }) {
      // Every demo widget is expected to carry type 1 in its childInfo.
      assertThat(get("users.admin.widgets." + widget, "childInfo").getInt("type"), is(1));
      assertThat(members, containsString("path=users.admin.widgets." + widget + ";"));
    }
    assertThat(get("users.admin.widgets.scadaQuickStart", "childInfo").getString("template"), containsString("<rootPanel"));
    assertThat(get("users.admin.favourites.createHmi", "info").getString("action"), is("createHmi"));
    // Three commands run in order: list the autorun folder, execute the quick-start autorun entry,
    // then execute the filterPlant favourite.
    String out = console("ls users.admin.autorun\nact users.admin.autorun.scadaQuickStart execute\nact users.admin.favourites.filterPlant execute\n");
    assertThat(out, containsString("context  scadaQuickStart"));
    // The autorun launch carries no state and position 0,0, while the favourite launch below
    // carries state 1 and no position.
    assertThat(out, containsString("launch: users.admin.widgets.scadaQuickStart at [state=null, x=0, y=0]"));
    assertThat(out, containsString("launch: users.admin.widgets.filterPlant at [state=1, x=null, y=null]"));
  }

  @Test
  public void anotherUsersBuildPutsTheDemoDeviceInHisDevices() throws Exception {
    // Builds a minimal user tree for "bob", holding only a devices context, so the build has
    // somewhere to put the demo device.
    BaseServerContext bob = new BaseServerContext("bob");
    LinkServer.getContextManager().get(ContextUtils.USERS, null).addChild(bob);
    bob.addChild(new DevicesContext());
    // The repository build for "bob" must place the demo virtual device under users.bob.devices,
    // not under the admin user.
    RepositoryManager.get().build("bob");
    assertThat(get("users.bob.devices.demoVirtualDevice", "driver").getString("driverId"), is(ScadaContextPlugin.VIRTUAL_DEVICE_PLUGIN));
  }

  @Test
  public void createHmiRefusesTakenNameAndSizesPanelToImage() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // A blank 40x30 PNG, so the generated root panel's size can be checked against the image's own
    // size.
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
    StringBuilder hex = new StringBuilder();
    for(byte b : png.toByteArray()) {
      // Each byte is masked to 0..255 and written as two lowercase hex digits. A 100-byte PNG
      // therefore becomes a 200-character backgroundImage value.
      hex.append(String.format("%02x", b & 0xFF));
    }
    // Dialog answers, in order: a record with the taken name svgDemo, which is refused and asked
    // again; the real record with the image and alignment 2; then a line that replaces the
    // generated template text.
    String out = console("act users.admin.widgets createHmi\n[name=svgDemo, description=Taken]\n"
        + "[name=hmiImage, description=Plant, backgroundImage=" + hex + ", backgroundImageAlignment=2]\n<widget name=\"edited\"/>\n");
    assertThat(out, containsString("Error: A widget with this name already exists: svgDemo"));
    // The width 40 and height 30 in the generated template come from the image, not from a
    // default.
    assertThat(out, containsString("backgroundImageAlignment=\"2\" height=\"30\" layout=\"2\" name=\"rootPanel\" width=\"40\""));
    DataRecord info = get("users.admin.widgets.hmiImage", "childInfo");
    assertThat(info.getString("defaultContext"), is("users.admin.devices"));
    assertThat(info.getString("template"), is("<widget name=\"edited\"/>"));
    // svgDemo keeps its own description, so the refused request changed nothing.
    assertThat(get("users.admin.widgets.svgDemo", "childInfo").getString("description"), is("SVG demo"));
  }

  @Test
  public void createHmiWithoutImageIs500AndCancelCreatesNothing() throws Exception {
    // The trailing empty line accepts the generated template unchanged.
    String out = console("act users.admin.widgets createHmi\n[name=hmiPlain, description=Plain]\n\n");
    // With no image the root panel falls back to 500 by 500.
    assertThat(out, containsString("height=\"500\" layout=\"2\" name=\"rootPanel\" width=\"500\""));
    assertThat(get("users.admin.widgets.hmiPlain", "childInfo").getString("template"), containsString("width=\"500\""));
    int widgets = LinkServer.getContextManager().get("users.admin.widgets", null).getChildren().size();
    // Cancelling at the first prompt must neither report an error nor add a child, so the child
    // count before and after must match.
    out = console("act users.admin.widgets createHmi\ncancel\n");
    assertThat(out, not(containsString("error")));
    assertThat(LinkServer.getContextManager().get("users.admin.widgets", null).getChildren().size(), is(widgets));
  }

  @Test
  public void createHmiAsksAgainUntilTheNamePassesItsValidators() throws Exception {
    // An empty name fails the length rule and is reported as value 0 outside 1..50. "bad name!"
    // fails the character rule. Only the third record is accepted, and the empty line keeps its
    // template.
    String out = console("act users.admin.widgets createHmi\n[name=, description=Empty]\n[name=bad name!, description=Bad]\n[name=hmiChecked, description=Checked]\n\n");
    assertThat(out, containsString("Value 0 is out of range 1..50"));
    assertThat(out, containsString("Name may hold only letters, digits and underscores: bad name!"));
    assertThat(get("users.admin.widgets.hmiChecked", "childInfo").getString("description"), is("Checked"));
  }

  @Test
  public void opcDiscoveryRunsItsStagesAndEndsWithResults() throws Exception {
    // The first record answers the IP ranges prompt and the second the addresses prompt. The range
    // 127.0.0.1..127.0.0.2 gives two hosts and the address one more, hence "3 device(s)".
    String out = console("act users.admin.devices opcDiscovery\n[from=127.0.0.1, to=127.0.0.2]\n[address=127.0.0.3]\n");
    String[] stages = { "Services selection and setup: opc", "Seed router addresses: null", "edit: IP ranges", "edit: IP addresses and host names",
        "Discovery options: discoverPingFailedDevices=true", "Discovery: 127.0.0.3", "Discovery results: 3 device(s) found" };
    // Each stage is searched for only from the previous stage's position onward, so the stages
    // must appear in this order.
    int at = 0;
    for(String stage : stages) {
      assertThat(stage, out.indexOf(stage, at) > at, is(true));
      at = out.indexOf(stage, at);
    }
    assertThat(out, containsString("address=127.0.0.1, pingOk="));
    assertThat(out, containsString("address=127.0.0.3, pingOk="));
  }

  @Test
  public void opcDiscoveryCancelledAtRangesDiscoversNothing() throws Exception {
    // Cancelling at the IP ranges prompt ends the action before any discovery runs.
    String out = console("act users.admin.devices opcDiscovery\ncancel\n");
    assertThat(out, containsString("IP ranges: cancelled"));
    assertThat(out, not(containsString("Discovery results")));
  }
}
