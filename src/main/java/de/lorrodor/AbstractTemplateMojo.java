/*
 * Shared base for the template goals: it holds the common Maven parameters, resolves the template
 * file set and the charset, and runs execution through a skip check. Subclasses put their work in
 * executeTemplates, which execute calls only when skip is false. They call getTemplates and
 * charset from there to find and read their inputs.
 */
package de.lorrodor;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.shared.model.fileset.FileSet;

public abstract class AbstractTemplateMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project.basedir}", readonly = true)
    protected File baseDirectory;

    @Parameter
    protected FileSet templates;

    @Parameter(defaultValue = "${project.build.sourceEncoding}")
    protected String encoding;

    @Parameter(defaultValue = "false")
    protected boolean skip;

    protected Charset charset() throws MojoFailureException {
        try {
            // A null encoding, as when the project sets no source encoding, falls back to the
            // platform default charset. A name the JVM does not support becomes a
            // MojoFailureException, so the build fails with the bad option named.
            return encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
        } catch (UnsupportedCharsetException e) {
            throw new MojoFailureException("Invalid 'encoding' option: " + encoding);
        }
    }

    // Defaults to all files below src/main/resources/freshmarker; a configured directory is resolved against the base directory.
    protected FileSet getTemplates() {
        // The default include pattern is set only when no file set is configured; a configured set
        // keeps its own includes.
        if (templates == null) {
            templates = new FileSet();
            templates.setIncludes(List.of("**/*"));
        }
        if (templates.getDirectory() == null) {
            templates.setDirectory(baseDirectory.toPath().resolve("src/main/resources/freshmarker").toString());
        } else {
            // The resolved path is stored back into the field. A later call resolves the now
            // absolute directory again, and Path.resolve returns an absolute argument unchanged,
            // so repeated calls give the same result.
            templates.setDirectory(baseDirectory.toPath().resolve(templates.getDirectory()).toString());
        }
        return templates;
    }

    @Override
    public final void execute() throws MojoExecutionException, MojoFailureException {
        if (skip) {
            getLog().info("Skip");
            return;
        }
        executeTemplates();
    }

    abstract protected void executeTemplates() throws MojoExecutionException, MojoFailureException;
}
