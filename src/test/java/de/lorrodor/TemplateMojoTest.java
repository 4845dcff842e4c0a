/*
 * Runs the converter and validate mojos on templates written into a JUnit temporary folder,
 * setting their fields directly the way Maven would and then reading back the files they print.
 * Every test builds fresh mojos through configure, which points them at the temp folder, sets
 * UTF-8 and collects info messages in the shared infos list. converter also sends output to out.
 * The tests cover Unicode and switch-case printing, the up-to-date rule and overwrite, error
 * counts and messages, skip, include and exclude patterns, empty input and the charset setting.
 */
package de.lorrodor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.SystemStreamLog;
import org.apache.maven.shared.model.fileset.FileSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateMojoTest {

    /**
     * The tests rely on the mojos reading this folder, relative to the base directory, when no
     * template set is configured.
     */
    private static final String TEMPLATES = "src/main/resources/freshmarker/";

    @TempDir
    Path base;

    /**
     * Holds info messages from every mojo configured in one test, in order. JUnit creates a new
     * instance per test, so the list starts empty each time.
     */
    private final List<String> infos = new ArrayList<>();

    private Path write(String name, String text) throws IOException {
        Path path = base.resolve(name);
        // Creates missing parent folders so that nested names such as sub/b.ftl can be written.
        Files.createDirectories(path.getParent());
        return Files.writeString(path, text);
    }

    private String read(String name) throws IOException {
        return Files.readString(base.resolve(name));
    }

    // Sets the fields as Maven does for a project in the temp folder, and records what is logged.
    private <T extends AbstractTemplateMojo> T configure(T mojo) {
        mojo.baseDirectory = base.toFile();
        mojo.encoding = "UTF-8";
        // Only info is overridden, so other log levels still reach the console. The test at the
        // end of this class compares the whole list, so every info message must pass through here.
        mojo.setLog(new SystemStreamLog() {
            @Override
            public void info(CharSequence content) {
                infos.add(content.toString());
            }
        });
        return mojo;
    }

    private TemplateConverterMojo converter() {
        TemplateConverterMojo mojo = configure(new TemplateConverterMojo());
        // Each converter targets out. Tests that need a second output folder replace this value.
        mojo.outputDirectory = base.resolve("out").toFile();
        return mojo;
    }

    @Test
    void convertPrintsTemplatesAtTheirRelativePaths() throws Exception {
        write(TEMPLATES + "a.ftl", "<#if (a <= b) ∧ c>x</#if>");
        write(TEMPLATES + "sub/b.ftl", "<#switch x><#on 1>one<#case 2>two</#switch>");
        TemplateConverterMojo mojo = converter();
        // With both flags on, the ASCII <= becomes ≤, the Unicode ∧ stays as it is, and on turns
        // into case. The run below, with default flags, maps them back: ∧ to && and case to on.
        mojo.unicodeOperator = true;
        mojo.switchCase = true;
        mojo.execute();
        assertEquals("<#if (a ≤ b) ∧ c>x</#if>", read("out/a.ftl"));
        assertEquals("<#switch x><#case 1>one<#case 2>two</#switch>", read("out/sub/b.ftl"));

        mojo = converter();
        // A separate folder is used because out now holds outputs newer than their templates,
        // which the up-to-date check would skip.
        mojo.outputDirectory = base.resolve("plain").toFile();
        mojo.execute();
        assertEquals("<#if (a <= b) && c>x</#if>", read("plain/a.ftl"));
        assertEquals("<#switch x><#on 1>one<#on 2>two</#switch>", read("plain/sub/b.ftl"));
    }

    @Test
    void convertLeavesUpToDateOutputUnlessOverwriteAndFailsOnBrokenTemplate() throws Exception {
        Path input = write(TEMPLATES + "a.ftl", "new");
        Path output = write("out/a.ftl", "old");
        FileTime inputTime = Files.getLastModifiedTime(input);
        // An output one second newer than its input counts as up to date. Without overwrite the
        // old text must survive and the skip must be logged.
        Files.setLastModifiedTime(output, FileTime.fromMillis(inputTime.toMillis() + 1000));
        converter().execute();
        assertEquals("old", read("out/a.ftl"));
        assertTrue(infos.contains("Template is up to date: a.ftl"));

        TemplateConverterMojo mojo = converter();
        mojo.overwrite = true;
        mojo.execute();
        assertEquals("new", read("out/a.ftl"));

        // Equal timestamps count as stale.
        write("out/a.ftl", "old");
        // The rewrite just above moved the output's time forward, so it is reset to exactly the
        // input's time.
        Files.setLastModifiedTime(output, inputTime);
        converter().execute();
        assertEquals("new", read("out/a.ftl"));

        // The unclosed interpolation makes parsing fail, and the exception message is expected to
        // end with the failing file's name.
        write(TEMPLATES + "b.ftl", "${x");
        MojoExecutionException e = assertThrows(MojoExecutionException.class, converter()::execute);
        assertTrue(e.getMessage().endsWith("b.ftl"));
    }

    @Test
    void validateFailsWithTheCountOfBrokenTemplates() throws Exception {
        write(TEMPLATES + "good.ftl", "<#list xs as x>${x}</#list>");
        // A valid template must pass without throwing.
        configure(new TemplateValidateMojo()).execute();

        write(TEMPLATES + "bad.ftl", "<#if x>");
        write(TEMPLATES + "sub/bad.ftl", "${x");
        // Both broken files, an unclosed if block and an unclosed interpolation, must be counted.
        // This shows that validation carries on past the first failure.
        MojoExecutionException e = assertThrows(MojoExecutionException.class, configure(new TemplateValidateMojo())::execute);
        assertEquals("Error validate template on 2 templates", e.getMessage());
    }

    @Test
    void skipReadsAndWritesNothing() throws Exception {
        // The broken template would make validate throw if it actually ran, and the missing out
        // folder shows the converter wrote nothing.
        write(TEMPLATES + "bad.ftl", "${x");
        TemplateValidateMojo validate = configure(new TemplateValidateMojo());
        validate.skip = true;
        validate.execute();
        TemplateConverterMojo convert = converter();
        convert.skip = true;
        convert.execute();
        assertFalse(Files.exists(base.resolve("out")));
    }

    @Test
    void templateSetHonoursDirectoryIncludesAndExcludes() throws Exception {
        write("templates/a.ftl", "a");
        write("templates/sub/b.ftl", "b");
        write("templates/sub/c.txt", "c");
        write("templates/d.ftl", "d");
        TemplateConverterMojo mojo = converter();
        mojo.templates = new FileSet();
        // The directory is relative to the base directory, and output paths are relative to it, so
        // templates/sub/b.ftl lands at out/sub/b.ftl. The include drops c.txt, and the exclude
        // removes only the top-level d.ftl.
        mojo.templates.setDirectory("templates");
        mojo.templates.setIncludes(List.of("**/*.ftl"));
        mojo.templates.setExcludes(List.of("d.ftl"));
        mojo.execute();
        assertEquals("a", read("out/a.ftl"));
        assertEquals("b", read("out/sub/b.ftl"));
        assertFalse(Files.exists(base.resolve("out/sub/c.txt")));
        assertFalse(Files.exists(base.resolve("out/d.ftl")));
    }

    @Test
    void emptyTemplateSetWritesNothing() throws Exception {
        converter().execute();
        configure(new TemplateValidateMojo()).execute();
        // With no templates, each mojo is expected to log only its start message and "No templates
        // found".
        assertEquals(List.of("Convert template", "No templates found", "Validate template", "No templates found"), infos);
        assertFalse(Files.exists(base.resolve("out")));
    }

    @Test
    void encodingIsTheCharsetOfTemplateAndOutput() throws Exception {
        // é takes one byte here but two in UTF-8, so the byte comparison only holds if the
        // template is read and written in the configured charset. The != stays ASCII because the
        // unicode flag is off by default.
        byte[] latin1 = "café ${a != b}".getBytes(StandardCharsets.ISO_8859_1);
        // write creates the folders and an empty file, which is then overwritten with the raw
        // bytes, since write only accepts a String.
        Files.write(write(TEMPLATES + "l.ftl", ""), latin1);
        TemplateConverterMojo mojo = converter();
        mojo.encoding = "ISO-8859-1";
        mojo.execute();
        assertArrayEquals(latin1, Files.readAllBytes(base.resolve("out/l.ftl")));

        mojo = converter();
        mojo.encoding = "NO-SUCH-CHARSET";
        // An unknown charset name must fail the build with MojoFailureException, not
        // MojoExecutionException.
        assertThrows(MojoFailureException.class, mojo::execute);
    }
}
