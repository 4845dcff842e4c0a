/*
 * Maven goal that parses each template in the configured file set with a FreshMarker builder and
 * writes the result of a TemplatePrinter to the same relative path under the output directory.
 * executeTemplates lists the included files and directories, creates the output directories, then
 * hands each missing or stale output to a single Converter. That Converter holds the builder,
 * printer, charset and log. Staleness is judged by file modification times, and overwrite forces
 * conversion regardless.
 */
package de.lorrodor;

import ftl.ParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.shared.model.fileset.FileSet;
import org.apache.maven.shared.model.fileset.util.FileSetManager;
import org.freshmarker.Configuration;
import org.freshmarker.Template;
import org.freshmarker.TemplateBuilder;
import org.freshmarker.core.features.TemplateFeature;
import org.freshmarker.printer.TemplatePrinter;

@Mojo(name = "convert-templates", threadSafe = true, defaultPhase = LifecyclePhase.GENERATE_RESOURCES)
public class TemplateConverterMojo extends AbstractTemplateMojo {

    /**
     * When true, every included template is converted and the timestamp comparison is never made.
     */
    @Parameter(defaultValue = "false")
    protected boolean overwrite;

    @Parameter(required = true, defaultValue = "${project.build.directory}/generated-templates/freshmarker")
    protected File outputDirectory;

    /**
     * unicodeOperator and switchCase are passed unchanged to the TemplatePrinter constructor and
     * shape how the output is printed.
     */
    @Parameter(defaultValue = "false")
    protected boolean unicodeOperator;

    @Parameter(defaultValue = "false")
    protected boolean switchCase;

    @Override
    protected void executeTemplates() throws MojoExecutionException, MojoFailureException {
        getLog().info("Convert template");
        FileSet templates = getTemplates();
        FileSetManager fileSetManager = new FileSetManager();
        String[] includedFiles = fileSetManager.getIncludedFiles(templates);
        // An empty file set ends the goal before any output directory is created.
        if (includedFiles.length == 0) {
            getLog().info("No templates found");
            return;
        }
        Path inputPath = Path.of(templates.getDirectory());
        Path outputPath = outputDirectory.toPath();
        // Included directories are created first, empty ones too. They leave out the base directory
        // and directories the includes do not match, so each file's parent is created as it is written.
        String[] includedDirs = fileSetManager.getIncludedDirectories(templates);
        try {
            for (String includedDir : includedDirs) {
                Files.createDirectories(outputPath.resolve(includedDir));
            }
        } catch (IOException e) {
            throw new MojoExecutionException("Error creating directory: " + e.getMessage(), e);
        }
        // One builder and one printer serve all files, and the same charset is used both to read
        // the input and to write the output.
        Converter converter = new Converter(new Configuration(new TemplateFeature[0]).builder(), charset(), getLog(), unicodeOperator, switchCase);
        try {
            for (String includedFile : includedFiles) {
                Path input = inputPath.resolve(includedFile);
                Path output = outputPath.resolve(includedFile);
                // Because of short-circuit evaluation, isUpToDate runs only when overwrite is off
                // and the output exists, so its timestamp lookup is never made on a missing output
                // file.
                if (overwrite || !Files.exists(output) || !isUpToDate(input, output)) {
                    converter.convert(input, output);
                } else {
                    getLog().info("Template is up to date: " + includedFile);
                }
            }
        } catch (IOException e) {
            throw new MojoExecutionException("Error creating directory " + outputDirectory, e);
        }
    }

    boolean isUpToDate(Path inputPath, Path outputPath) throws MojoExecutionException {
        try {
            Instant lastModifiedInput = Files.getLastModifiedTime(inputPath).toInstant();
            Instant lastModifiedOutput = Files.getLastModifiedTime(outputPath).toInstant();
            // The comparison is strict, so equal timestamps count as stale. If input and output
            // carry the same modification time t, the method returns false and the template is
            // converted again.
            return lastModifiedInput.isBefore(lastModifiedOutput);
        } catch (IOException e) {
            throw new MojoExecutionException(e.getMessage());
        }
    }

    private static class Converter {

        private final TemplateBuilder builder;
        private final TemplatePrinter printer;
        private final Charset charset;
        private final Log log;

        private Converter(TemplateBuilder builder, Charset charset, Log log, boolean unicode, boolean switchCase) {
            this.builder = builder;
            this.charset = charset;
            this.log = log;
            printer = new TemplatePrinter(unicode, switchCase);
        }

        public void convert(Path input, Path output) throws IOException, MojoExecutionException {
            log.info("convert: from=" + input + " to " + output);
            // The output is written only after parsing succeeds, so a template that fails to parse
            // leaves any existing output file as it was. The reader is closed by
            // try-with-resources on every path.
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(input.toFile()), charset)) {
                Template template = builder.getTemplate("convert", reader);
                // The parent is created here as well, because files whose directories the includes
                // do not match have no directory made in advance.
                Files.createDirectories(output.getParent());
                // Visiting the root fragment with the printer yields the text that is written.
                // Files.writeString creates the file or truncates an existing one.
                Files.writeString(output, template.getRootFragment().accept(printer), charset);
            } catch (ParseException e) {
                throw new MojoExecutionException("cannot parse: " + input, e);
            } catch (FileNotFoundException e) {
                throw new MojoExecutionException("cannot read: " + input, e);
            }
        }
    }
}
