/*
 * Maven goal that parses every template in the configured file set without producing output, and
 * fails the build if any template cannot be parsed or read. executeTemplates feeds each included
 * path to one Verifier. The Verifier logs failures rather than throwing and records each path in a
 * fail or success list. Only after all files are checked does the goal look at the fail list, so a
 * single run reports every broken template.
 */
package de.lorrodor;

import ftl.ParseException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.shared.model.fileset.FileSet;
import org.apache.maven.shared.model.fileset.util.FileSetManager;
import org.freshmarker.Configuration;
import org.freshmarker.TemplateBuilder;
import org.freshmarker.core.features.TemplateFeature;

@Mojo(name = "validate-templates", threadSafe = true, defaultPhase = LifecyclePhase.PROCESS_RESOURCES)
public class TemplateValidateMojo extends AbstractTemplateMojo {

    @Override
    protected void executeTemplates() throws MojoExecutionException, MojoFailureException {
        getLog().info("Validate template");
        FileSet templates = getTemplates();
        FileSetManager fileSetManager = new FileSetManager();
        String[] includedFiles = fileSetManager.getIncludedFiles(templates);
        // With no included files there is nothing to check, and the goal passes.
        if (includedFiles.length == 0) {
            getLog().info("No templates found");
            return;
        }
        Path inputPath = Path.of(templates.getDirectory());
        Verifier verifier = new Verifier(new Configuration(new TemplateFeature[0]).builder(), charset(), getLog());
        for (String includedFile : includedFiles) {
            Path input = inputPath.resolve(includedFile);
            verifier.verify(input);
        }
        // The exception carries only the count; each failing path was already logged by verify.
        if (!verifier.getFail().isEmpty()) {
            throw new MojoExecutionException("Error validate template on " + verifier.getFail().size() + " templates");
        }
    }

    private static class Verifier {

        private final TemplateBuilder builder;
        /**
         * Paths are appended in call order: to fail on a ParseException or IOException, and to
         * success when getTemplate returns normally.
         */
        private final List<Path> fail = new LinkedList<>();
        private final List<Path> success = new LinkedList<>();
        private final Charset charset;
        private final Log log;

        private Verifier(TemplateBuilder builder, Charset charset, Log log) {
            this.builder = builder;
            this.charset = charset;
            this.log = log;
        }

        /**
         * Errors are turned into fail entries instead of exceptions so that checking continues
         * with the next file. The parsed template is only needed to prove that parsing works and
         * is discarded.
         */
        public void verify(Path path) {
            log.info("validate: " + path);
            try (InputStreamReader reader = new InputStreamReader(new FileInputStream(path.toFile()), charset)) {
                builder.getTemplate("validate", reader);
                success.add(path);
            } catch (ParseException e) {
                log.info("cannot parse: " + path);
                fail.add(path);
            } catch (IOException e) {
                log.info("cannot read: " + path);
                fail.add(path);
            }
        }

        public List<Path> getFail() {
            return fail;
        }

        public List<Path> getSuccess() {
            return success;
        }
    }

}
