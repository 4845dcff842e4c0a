package org.freshmarker;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;

/**
 * Stand-in for FreshMarker: reads and parses a template.
 */
public class TemplateBuilder {

    public Template getTemplate(String name, Reader reader) {
        try (reader) {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            return new Template(new Parser(text.toString()).parse());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
