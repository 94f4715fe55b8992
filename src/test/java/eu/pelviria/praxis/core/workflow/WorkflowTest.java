/*
 * Loads the demo workflow from the test classpath and checks its programs, parameters and links,
 * then checks that saving and reloading gives the same bytes. Lenient loads collect warnings and
 * repair bad values, while strict loads throw a non-fatal InvalidXMLException for the same XML;
 * some errors are fatal in both modes. The remaining tests check that linking parameters updates
 * both ends and fires property changes, and decide when a program is ready to run.
 */
package eu.pelviria.praxis.core.workflow;

import static org.junit.Assert.*;

import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.core.resource.ParameterDescription;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class WorkflowTest {
	static String demo() throws IOException {
		// Reads /workflows/demo.xml from the test classpath as UTF-8; the tests edit this text by
		// string replacement.
		return new String(WorkflowTest.class.getResourceAsStream("/workflows/demo.xml").readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * warnings may be null; strict decides whether a repairable fault throws or is only reported.
	 */
	static Workflow load(String xml, Workflow.XMLWarnings warnings, boolean strict) throws InvalidXMLException {
		return new Workflow(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), warnings, strict);
	}

	static Parameter param(Workflow wf, String prg, String id) {
		return wf.getProgramWithId(prg).getParameterWithId(id);
	}

	/**
	 * Shared by the original and the reloaded workflow; the assertSame checks prove links resolve
	 * to the very objects in the graph: input 1 feeds sort's in, and sort's out feeds program 2's
	 * in.
	 */
	static void checkDemo(Workflow wf) {
		Program sort = wf.getProgramWithId("1");
		assertEquals("demo", wf.getName());
		assertEquals(2, wf.getPrograms().size());
		assertEquals("text/sort", sort.getDescription().id());
		assertEquals("Sorted-br-first-br-", sort.getAnnotation());
		assertEquals(60, sort.getY());
		assertEquals("1", param(wf, "1", "reverse").getData());
		assertEquals("-n", param(wf, "1", "key").getItem().getId());
		assertEquals("2", param(wf, "1", "field").getData());
		assertEquals("5", param(wf, "2", "lines").getData());
		assertArrayEquals(new String[] {"a.txt", "b c.txt"}, wf.getInputWithId(1).filepaths());
		assertSame(wf.getInputWithId(1), param(wf, "1", "in").getInput());
		assertSame(param(wf, "1", "out"), param(wf, "2", "in").getPrgInput());
	}

	@Test
	public void loadSaveLoad() throws Exception {
		Workflow wf = load(demo(), null, true);
		checkDemo(wf);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wf.save(out, true);
		String saved = out.toString("UTF-8");
		assertTrue(saved.contains("input_id=\"1\"") && saved.contains("<data>1.out</data>"));
		assertTrue(saved.contains("name=\"Lines\" value=\"5\""));
		Workflow again = load(saved, null, true);
		checkDemo(again);
		assertArrayEquals(wf.toXMLBytes(), again.toXMLBytes());

		// The command is followed by each parameter's part in order; the expected string shows
		// reverse 1 as -r, key -n as -n, field 2 as -k 2, then the files, the name holding a space
		// quoted.
		List<String> cmd = new ArrayList<String>(Arrays.asList(wf.getProgramWithId("1").getDescription().getCommand()));
		for (Parameter p : wf.getProgramWithId("1").getParameters())
			cmd.add(p.getDescription().commandLine(p));
		assertEquals("sort -r -n -k 2 a.txt \"b c.txt\" ", String.join(" ", cmd));

		// no info for a parameter that is not activated
		param(wf, "2", "limit").setData("0");
		// Setting limit to 0 is what deactivates lines, as checks also shows, so the Lines info
		// leaves the saved XML.
		assertFalse(new String(wf.toXMLBytes(), StandardCharsets.UTF_8).contains("name=\"Lines\""));
	}

	@Test
	public void unknownParameterAndValue() throws Exception {
		String badEnum = demo().replace(">-n<", ">-x<");
		String badParam = demo().replace("<parameter idref=\"field\">",
				"<parameter idref=\"bogus\"><info name=\"Bogus\" value=\"7\"/><data>7</data></parameter><parameter idref=\"field\">");
		Workflow.XMLWarnings warnings = new Workflow.XMLWarnings();
		// Both faults in one lenient load: the bad value's warning comes before the unknown
		// parameter's, the value falls back to -d and the unknown parameter is dropped.
		Workflow wf = load(badParam.replace(">-n<", ">-x<"), warnings, false);
		assertEquals(Arrays.asList(
				I18N.s("wf.xmlwarnings.prg_param_has_invalid_value", "Sort", "Order", "Numeric", "Dictionary"),
				I18N.s("wf.xmlwarnings.prg_declares_invalid_param", "coreutils Sort", "Bogus", "7")), warnings.messages());
		assertEquals("-d", param(wf, "1", "key").getItem().getId());
		assertNull(param(wf, "1", "bogus"));
		assertEquals(5, wf.getProgramWithId("1").getParameters().size());
		// Each fault alone loads leniently without a warnings list, but strict mode refuses it
		// with a non-fatal exception.
		for (String xml : new String[] {badEnum, badParam}) {
			assertNotNull(load(xml, null, false));
			try {
				load(xml, null, true);
				fail();
			} catch (InvalidXMLException e) {
				assertFalse(e.isFatal());
			}
		}
	}

	@Test
	public void fatalLoads() throws Exception {
		String d = demo();
		// A reference to a missing input, a non-numeric input id, a changed data value, an unknown
		// resource and truncated XML are each fatal even in lenient mode.
		for (String xml : new String[] {d.replace("input_id=\"1\"", "input_id=\"9\""), d.replace("input_id=\"1\"", "input_id=\"one\""),
				d.replace("<data>1</data>", "<data>2</data>"), d.replace("text/head", "text/none"), "<workflow"}) {
			try {
				load(xml, null, false);
				fail(xml);
			} catch (InvalidXMLException e) {
				assertTrue(e.isFatal());
			}
		}
	}

	@Test
	public void links() throws Exception {
		Workflow wf = load(demo(), null, true);
		Parameter out = param(wf, "1", "out"), in = param(wf, "2", "in"), in1 = param(wf, "1", "in");
		List<String> events = new ArrayList<String>();
		out.addPropertyChangeListener(e -> events.add("out:" + e.getPropertyName()));
		in.addPropertyChangeListener(e -> events.add("in:" + e.getPropertyName()));
		in1.addPropertyChangeListener(e -> events.add("in1:" + e.getPropertyName()));

		// invalidate cuts sort's out from head's in on both ends; each later call, from either
		// end, keeps both sides in step.
		out.invalidate();
		assertNull(in.getPrgInput());
		assertEquals(0, out.getOutputs().length);
		out.addOutput(in);
		assertSame(out, in.getPrgInput());
		assertArrayEquals(new Parameter[] {in}, out.getOutputs());
		out.removeOutput(in);
		assertNull(in.getPrgInput());
		assertEquals(0, out.getOutputs().length);
		in.setPrgInput(out);
		assertArrayEquals(new Parameter[] {in}, out.getOutputs());

		WorkflowInput input = wf.getInputWithId(1);
		assertEquals(Arrays.asList(in1), input.getOutputs());
		in1.setInput(null);
		assertTrue(input.getOutputs().isEmpty());
		in1.setInput(input);
		assertEquals(Arrays.asList(in1), input.getOutputs());

		// Four changes per side: invalidate, addOutput, removeOutput and setPrgInput each fire
		// once on out and once on in; in1 fires on its two setInput calls.
		assertEquals(4, Collections.frequency(events, "out:outputs"));
		assertEquals(4, Collections.frequency(events, "in:prgInput"));
		assertEquals(2, Collections.frequency(events, "in1:input"));
		// Only an output can feed an input: an input as the source, or another output as the
		// target, is refused.
		assertThrows(IllegalArgumentException.class, () -> in.setPrgInput(in1));
		assertThrows(IllegalArgumentException.class, () -> out.addOutput(param(wf, "2", "out")));
	}

	@Test
	public void checks() throws Exception {
		Workflow wf = load(demo(), null, true);
		Program head = wf.getProgramWithId("2");
		Parameter limit = param(wf, "2", "limit"), lines = param(wf, "2", "lines"), in = param(wf, "2", "in"), out = param(wf, "1", "out");
		assertTrue(head.isReadyForExecution());
		lines.setData("five");
		assertFalse(head.isReadyForExecution());
		// Limit 0 deactivates lines, so its invalid value five no longer blocks head.
		limit.setData("0");
		assertFalse(lines.isActivated());
		assertTrue(head.isReadyForExecution());
		limit.setData("1");
		in.setPrgInput(null);
		assertFalse(head.isReadyForExecution());
		lines.setData("5");
		in.setPrgInput(out);
		assertTrue(head.isReadyForExecution());
		// An input with no files leaves sort, which reads it, not ready.
		wf.getInputWithId(1).setContent(new ArrayList<String>());
		assertFalse(wf.getProgramWithId("1").isReadyForExecution());

		ParameterDescription ints = lines.getDescription(), bools = limit.getDescription(), enums = param(wf, "1", "key").getDescription();
		assertTrue(ints.isaValidValue("12"));
		assertFalse(ints.isaValidValue("1.5") || ints.isaValidValue(null));
		assertTrue(bools.isaValidValue("0") && bools.isaValidValue("1"));
		assertFalse(bools.isaValidValue("yes"));
		// Enum values are checked by item id such as -n, not by the label Numeric.
		assertTrue(enums.isaValidValue("-n"));
		assertFalse(enums.isaValidValue("Numeric"));

		assertTrue(out.isCompatibleWith(in) && in.isCompatibleWith(out));
		assertFalse(out.isCompatibleWith(param(wf, "2", "out")) || in.isCompatibleWith(param(wf, "1", "in")));
		assertTrue(param(wf, "1", "field").isCompatibleWith(lines));
	}
}
