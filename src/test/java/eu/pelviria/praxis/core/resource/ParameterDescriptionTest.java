/*
 * Builds parameter descriptions from inline XML to check float validation and I/O type matching.
 * Also reads the repository under conf/resources, relative to the working directory, for its
 * resource ids and the wc description.
 */
package eu.pelviria.praxis.core.resource;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;

import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class ParameterDescriptionTest {
	static ParameterDescription description(String xml) throws Exception {
		// Parses the string with JDOM and hands the root element to the constructor.
		return new ParameterDescription(new SAXBuilder().build(new StringReader(xml)).getRootElement());
	}

	@Test
	public void floatsAndIOTypes() throws Exception {
		ParameterDescription f = description("<parameter id='f' type='FLOAT'/>");
		assertTrue(f.isaValidValue("1.5e3"));
		assertFalse(f.isaValidValue("1,5") || f.isaValidValue(null));
		ParameterDescription out = description("<parameter id='o' type='OUTPUT' iotypes='text,csv'/>");
		// Compatible because the output's comma-separated list text,csv shares csv with the input;
		// fasta shares nothing with it.
		assertTrue(out.isCompatibleWith(description("<parameter id='i' type='INPUT' iotypes='csv'/>")));
		assertFalse(out.isCompatibleWith(description("<parameter id='i' type='INPUT' iotypes='fasta'/>")));
	}

	@Test
	public void shippedRepository() {
		ResourceRepository repository = new ResourceRepository(new File("conf/resources"));
		assertEquals(Arrays.asList("text/head", "text/sort", "text/wc"), repository.getResources());
		assertEquals("wc", repository.getProgramDescription("text/wc").getCommand());
		assertEquals(3, repository.getProgramDescription("text/wc").getParameters().size());
		assertNull(repository.getProgramDescription("wc"));
	}
}
