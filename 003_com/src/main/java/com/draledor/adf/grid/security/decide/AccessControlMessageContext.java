/*
 * Builds a per-thread, nested text report of access-control checks. A thread calls startToRecord,
 * opens chapters with startChapter, adds lines with appendLine and closes chapters with
 * endChapter. It then calls dump to render the text and clear the state. Each thread keeps a stack
 * of chapters, and closing one indents its lines and appends them under its parent. Until
 * startToRecord runs, every other public method except reset returns at once.
 */
package com.draledor.adf.grid.security.decide;

import com.draledor.adf.grid.utils.LogUtil;

import java.util.Stack;

import org.apache.logging.log4j.message.FormattedMessage;
import org.springframework.core.NamedThreadLocal;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Access Control Message Context
 */
public class AccessControlMessageContext {

    /**
     * Marker put at the start of every line; each endChapter adds a tab and the chapter title in
     * front of it, and dump finally turns the remaining markers into tabs.
     */
    private static final String parentChapterPlace = "<<PChapter>>";

    /**
     * NamedThreadLocal gives no initial value, so get returns null until initThreadLocal sets a
     * stack, and verifyThreadLocal tests for that null.
     */
    private static final ThreadLocal<Stack<MessageChapter>> CHAPTER_STACK = new NamedThreadLocal<Stack<MessageChapter>>("chapter-messge-stack-tl");

    /**
     * Writes the indent tabs, the marker, the text and a newline into the innermost open chapter,
     * creating an untitled root chapter if none is open; FormattedMessage substitutes the
     * arguments.
     */
    public final static void appendLine(int indents, String message, Object... arguments) {
        if (!verifyThreadLocal()) return;
        StringBuilder builder = getTopStringBuilder();
        if (builder != null) {
            for (int j = 0; j < indents; j++) {
                builder.append("\t");
            }
            builder.append(parentChapterPlace);
            if (arguments != null) {
                FormattedMessage formattedMessage = new FormattedMessage(message, arguments);
                builder.append(formattedMessage.getFormattedMessage());
            } else {
                builder.append(message);
            }
            builder.append("\n");
        }
    }

    public final static void appendLine(String message) {
        appendLine(0, message, new Object[0]);
    }

    /**
     * A call such as appendLine("x", 3) binds here rather than to the varargs overload, because an
     * exact int match wins over boxing.
     */
    public final static void appendLine(String message, int indents) {
        appendLine(indents, message, new Object[0]);
    }

    public final static void appendLine(String message, Object... arguments) {
        appendLine(0, message, arguments);
    }

    /**
     * Drops the thread's stack, so later calls do nothing until startToRecord runs again.
     */
    public final static void reset() {
        CHAPTER_STACK.remove();
    }

    public final static void dump(StringBuilder stringBuilder) {
        if (!verifyThreadLocal()) return;
        Stack<MessageChapter> chapterStack = CHAPTER_STACK.get();
        LogUtil.getCoreLog().info("chapterStack.size=" + chapterStack.size());
        // Exactly one chapter must remain, or Assert throws IllegalArgumentException, so inner
        // chapters must already be closed with endChapter.
        Assert.isTrue(1 == chapterStack.size(), "At Last, there should be only one Chapter.");
        StringBuilder builder = new StringBuilder();
        MessageChapter messageChapter = chapterStack.pop();
        builder.append(messageChapter.chapterTitle)
                .append(messageChapter.chapterMessage)
                .append("\n");
        String resultStr = messageChapter.getSubMessageBuilder().toString();
        // For chapter A (message m) holding a closed chapter B (message n) with line x, A's
        // builder is "<<PChapter>>Bn\n\t<<PChapter>> Bx\n", and the output is "Am\n\tBn\n\t\t
        // Bx\n".
        resultStr = StringUtils.replace(resultStr, parentChapterPlace, "\t");
        builder.append(resultStr);
        stringBuilder.append(builder);
        reset();
    }

    /**
     * Opens a nested chapter; nothing reaches the parent until endChapter moves this chapter's
     * text there.
     */
    public final static void startChapter(String title, String message, Object... arguments) {
        if (!verifyThreadLocal()) return;
        StringBuilder sb = new StringBuilder();
        if (arguments != null) {
            FormattedMessage formattedMessage = new FormattedMessage(message, arguments);
            sb.append(formattedMessage.getFormattedMessage());
        } else {
            sb.append(message);
        }
        Stack<MessageChapter> chapterStack = CHAPTER_STACK.get();
        chapterStack.push(new MessageChapter(title, sb.toString()));
    }

    public final static void endChapter() {
        if (!verifyThreadLocal()) return;
        Stack<MessageChapter> chapterStack = CHAPTER_STACK.get();
        if (chapterStack != null) {
            int size = chapterStack.size();
            // The bottom chapter stays on the stack for dump and is only rewritten in place; with
            // an empty stack, peek throws EmptyStackException.
            boolean isLastMessageChapter = (size <= 1);
            MessageChapter messageChapter = null;
            if (isLastMessageChapter) {
                messageChapter = chapterStack.peek();
            } else {
                messageChapter = chapterStack.pop();
            }
            if (messageChapter != null) {
                StringBuilder builder = messageChapter.getSubMessageBuilder();
                String resultStr = builder.toString();
                // Prefixes every marked line with a tab and this title, keeping the marker so each
                // enclosing chapter can add its own level.
                resultStr = StringUtils.replace(resultStr, parentChapterPlace, "\t" + parentChapterPlace + " " + messageChapter.chapterTitle);
                builder.setLength(0);
                builder.append(resultStr);
                builder.insert(0, "\n");
                builder.insert(0, messageChapter.chapterMessage);
                builder.insert(0, messageChapter.chapterTitle);
                // The result is a header line of marker, title and message, followed by the
                // indented lines.
                builder.insert(0, parentChapterPlace);
                if (!isLastMessageChapter) {
                    MessageChapter previousChapter = chapterStack.peek();
                    previousChapter.getSubMessageBuilder().append(builder);
                }
            }
        }
    }

    public final static void startToRecord() {
        initThreadLocal();
    }

    private final static void initThreadLocal() {
        Stack<MessageChapter> chapterStack = CHAPTER_STACK.get();
        if (chapterStack == null) {
            chapterStack = new Stack<MessageChapter>();
            CHAPTER_STACK.set(chapterStack);
        }
    }

    private final static boolean verifyThreadLocal() {
        Stack<MessageChapter> chapterStack = CHAPTER_STACK.get();
        return (chapterStack != null);
    }

    private final static StringBuilder getTopStringBuilder() {
        if (!verifyThreadLocal()) return null;
        //Top stands for the top level message chapter.
        Stack<MessageChapter> chapterStack = CHAPTER_STACK.get();
        if (chapterStack.isEmpty()) {
            MessageChapter c = new MessageChapter("", "");
            chapterStack.push(c);
            return c.getSubMessageBuilder();
        }
        MessageChapter c = chapterStack.peek();
        return c.getSubMessageBuilder();
    }

    static class MessageChapter {
        private String chapterTitle;
        private String chapterMessage;
        private StringBuilder subMessageBuilder;

        public MessageChapter(String title, String message) {
            this.chapterTitle = title;
            this.chapterMessage = message;
            subMessageBuilder = new StringBuilder();
        }

        public String getChapterTitle() {
            return chapterTitle;
        }

        public void setChapterTitle(String chapterTitle) {
            this.chapterTitle = chapterTitle;
        }

        public String getChapterMessage() {
            return chapterMessage;
        }

        public StringBuilder getSubMessageBuilder() {
            return subMessageBuilder;
        }

    }

}
