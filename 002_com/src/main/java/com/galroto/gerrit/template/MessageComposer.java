/*
 * Turns a source object into an optional mail message. The file name provider picks a template,
 * the context converter builds its Velocity context, and the template factory renders it. The
 * rendered text is then split into a subject and a body. The subject comes from the first line
 * starting with "subject:" in any case, and the body is made of all other lines. Nothing is
 * returned when rendering fails or when both parts end up empty.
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
    public MessageComposer(final TemplateFactory templateFactory,
                           final ToBaseContextConverter<MessageSource> toContextConverter,
                           final TemplateFileNameProvider<MessageSource> fileNameProvider) {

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
            // Only the first matching line becomes the subject, and later "Subject:" lines stay in
            // the body. For example, "Subject: Hi\nbody" gives subject "Hi" and content "body".
            if (subject.isEmpty() && line.toLowerCase().startsWith(SUBJECT)) {
                subject = line.substring(SUBJECT.length(), line.length()).trim();
            } else {
                contentBuilder.append(line).append("\n");
            }
        }
        subject = subject.trim();
        String content = contentBuilder.toString().trim();
        // A template that renders only whitespace yields no message.
        if (subject.isEmpty() && content.isEmpty()) {
            return Optional.absent();
        }
        return Optional.of(new Message(subject, content));
    }

}
