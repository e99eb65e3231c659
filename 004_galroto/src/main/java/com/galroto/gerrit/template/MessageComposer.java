/*
 * Renders a message for a source object. A template file name and a Velocity context are both
 * derived from the source, the template factory renders them, and the rendered text is split into
 * a subject and a body. The subject comes from the first line that starts with "subject:" in any
 * letter case, and every other line becomes content. If nothing is rendered, or the render yields
 * neither subject nor content, the result is absent.
 */
package com.galroto.gerrit.template;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import javax.inject.Singleton;

import org.apache.velocity.VelocityContext;

@Singleton
public class MessageComposer<MessageSource> {

    private static final String SUBJECT = "subject:";
    private final TemplateFactory templateFactory;
    private final ToBaseContextConverter<MessageSource> toContextConverter;
    private final TemplateFileNameProvider<MessageSource> fileNameProvider;

    public static class Message {
        public final String subject;
        public final String content;

        private Message(String subject, String content) {
            this.subject = subject;
            this.content = content;
        }
    }

    @Inject
    public MessageComposer(TemplateFactory templateFactory, ToBaseContextConverter<MessageSource> toContextConverter,
            TemplateFileNameProvider<MessageSource> fileNameProvider) {
        this.templateFactory = templateFactory;
        this.toContextConverter = toContextConverter;
        this.fileNameProvider = fileNameProvider;
    }

    public Optional<Message> compose(MessageSource source) {
        String fileName = fileNameProvider.get(source);
        VelocityContext context = toContextConverter.convert(source);
        Optional<String> message = templateFactory.apply(fileName, context);
        if (message.isPresent()) {
            return buildMessage(message);
        }
        return Optional.absent();
    }

    private Optional<Message> buildMessage(Optional<String> message) {
        String subject = "";
        StringBuilder contentBuilder = new StringBuilder();
        String[] lines = message.get().split("\n");
        for (String line : lines) {
            // A subject line is taken only while subject is still empty, so once a non-blank
            // subject is found, later "Subject:" lines stay in the body. Example: "Subject: Build
            // failed\nLog follows" gives subject "Build failed" and content "Log follows".
            if (subject.isEmpty() && line.toLowerCase().startsWith(SUBJECT)) {
                subject = line.substring(SUBJECT.length(), line.length()).trim();
            } else {
                contentBuilder.append(line).append("\n");
            }
        }
        subject = subject.trim();
        // Trimming drops the newline added after the last line, along with any blank lines at the
        // start or end of the body.
        String content = contentBuilder.toString().trim();
        // A template that renders only blank lines is treated like a missing one, so callers get
        // absent rather than an empty message.
        if (subject.isEmpty() && content.isEmpty()) {
            return Optional.absent();
        } else {
            return Optional.of(new Message(subject, content));
        }
    }

}
