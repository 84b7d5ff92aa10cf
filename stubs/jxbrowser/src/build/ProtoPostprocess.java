// Build step of the JxBrowser stand-in (not part of the engine): finishes protoc's Java output of
// src/main/proto before javac sees it.
//  1. drops every generated class that the engine's pieces in 005_com already hold (so each class
//     stands once; javac reads those pieces through its source path);
//  2. relocates the protobuf runtime to the one in jxbrowser-deps (com.google.protobuf ->
//     com.teamdev.jxbrowser.deps.com.google.protobuf);
//  3. applies the "java-implements:" and "java-member:" directives written as comments right
//     before a message in the .proto files: the message class then implements the named
//     interface, or gets the given member (the engine's own protoc plugin does the same).
// A file it has finished gets a first-line marker, and is left alone when the step runs again over
// output protoc did not regenerate (protoc's incremental builds).
// Usage: java ProtoPostprocess.java <proto dir> <generated java dir> <engine pieces dir>

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ProtoPostprocess {

    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;");
    private static final Pattern JAVA_PACKAGE = Pattern.compile("^\\s*option\\s+java_package\\s*=\\s*\"([\\w.]+)\"\\s*;");
    private static final Pattern MESSAGE = Pattern.compile("^\\s*(message|enum)\\s+(\\w+)\\s*\\{");
    private static final Pattern OPEN = Pattern.compile("^\\s*(oneof|service)\\s+\\w+\\s*\\{");
    private static final Pattern IMPLEMENTS = Pattern.compile("^\\s*//\\s*java-implements:\\s*(.+?)\\s*$");
    private static final Pattern MEMBER = Pattern.compile("^\\s*//\\s*java-member:\\s*(.+?)\\s*$");
    private static final Pattern RUNTIME = Pattern.compile("(?<![.\\w])com\\.google\\.protobuf\\.");

    private static final String DONE = "// Post-processed by ProtoPostprocess (jxbrowser stand-in build step).";

    record Directive(boolean isEnum, String javaPackage, List<String> nesting, String protoName, List<String> interfaces, List<String> members) {}

    public static void main(String[] args) throws IOException {
        Path protoDir = Path.of(args[0]);
        Path generated = Path.of(args[1]);
        Path pieces = Path.of(args[2]);
        if (!Files.isDirectory(generated)) {
            return;
        }

        List<Path> javaFiles;
        try (Stream<Path> files = Files.walk(generated)) {
            javaFiles = files.filter(p -> p.toString().endsWith(".java")).toList();
        }
        List<Path> fresh = new ArrayList<>();
        for (Path file : javaFiles) {
            Path relative = generated.relativize(file);
            if (Files.exists(pieces.resolve(relative))) {
                Files.delete(file);
            } else {
                String text = Files.readString(file, StandardCharsets.UTF_8);
                if (text.startsWith(DONE)) {
                    continue;
                }
                fresh.add(file);
                String relocated = RUNTIME.matcher(text).replaceAll("com.teamdev.jxbrowser.deps.com.google.protobuf.");
                if (!relocated.equals(text)) {
                    Files.writeString(file, relocated, StandardCharsets.UTF_8);
                }
            }
        }

        List<Directive> directives = new ArrayList<>();
        try (Stream<Path> files = Files.walk(protoDir)) {
            for (Path proto : files.filter(p -> p.toString().endsWith(".proto")).toList()) {
                directives.addAll(readDirectives(proto));
            }
        }
        for (Directive directive : directives) {
            apply(generated, directive, fresh);
        }
        for (Path file : fresh) {
            Files.writeString(file, DONE + "\n" + Files.readString(file, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        }
    }

    private static List<Directive> readDirectives(Path proto) throws IOException {
        List<Directive> result = new ArrayList<>();
        String protoPackage = "";
        String javaPackage = "";
        Deque<String> scopes = new ArrayDeque<>();
        List<String> interfaces = new ArrayList<>();
        List<String> members = new ArrayList<>();
        for (String line : Files.readAllLines(proto, StandardCharsets.UTF_8)) {
            Matcher m;
            if ((m = PACKAGE.matcher(line)).find()) {
                protoPackage = m.group(1);
            } else if ((m = JAVA_PACKAGE.matcher(line)).find()) {
                javaPackage = m.group(1);
            } else if ((m = IMPLEMENTS.matcher(line)).find()) {
                interfaces.add(m.group(1));
            } else if ((m = MEMBER.matcher(line)).find()) {
                members.add(m.group(1));
            } else if ((m = MESSAGE.matcher(line)).find()) {
                scopes.addLast(m.group(2));
                if (!interfaces.isEmpty() || !members.isEmpty()) {
                    List<String> nesting = new ArrayList<>(scopes);
                    String protoName = (protoPackage.isEmpty() ? "" : protoPackage + ".") + String.join(".", nesting);
                    result.add(new Directive("enum".equals(m.group(1)), javaPackage, nesting, protoName,
                        List.copyOf(interfaces), List.copyOf(members)));
                }
                interfaces.clear();
                members.clear();
                if (line.contains("}")) {
                    scopes.removeLast();
                }
            } else if (OPEN.matcher(line).find()) {
                scopes.addLast("");
                if (line.contains("}")) {
                    scopes.removeLast();
                }
            } else if (line.trim().startsWith("}")) {
                if (!scopes.isEmpty()) {
                    scopes.removeLast();
                }
            }
        }
        return result;
    }

    private static void apply(Path generated, Directive directive, List<Path> fresh) throws IOException {
        Path file = generated.resolve(directive.javaPackage().replace('.', '/')).resolve(directive.nesting().get(0) + ".java");
        if (!Files.exists(file)) {
            throw new IllegalStateException("No generated class for " + directive.protoName() + " at " + file);
        }
        if (!fresh.contains(file)) {
            return;
        }
        String text = Files.readString(file, StandardCharsets.UTF_8);

        // Finds the declaration of the (possibly nested) class, outermost first.
        int from = 0;
        Matcher declaration = null;
        List<String> nesting = directive.nesting();
        for (int i = 0; i < nesting.size(); i++) {
            String name = nesting.get(i);
            String kind = directive.isEnum() && i == nesting.size() - 1
                ? "public enum " + name + "\\s+"
                : "public (static )?final class " + name + " extends[^{]*?";
            Matcher m = Pattern.compile(kind + "implements\\s*").matcher(text);
            if (!m.find(from)) {
                throw new IllegalStateException("No class declaration of " + directive.protoName() + " in " + file);
            }
            from = m.end();
            declaration = m;
        }
        StringBuilder out = new StringBuilder(text);
        String marker = "// @@protoc_insertion_point(" + (directive.isEnum() ? "enum_scope:" : "class_scope:")
            + directive.protoName() + ")";
        int insertion = out.indexOf(marker);
        if (insertion < 0) {
            throw new IllegalStateException("No class scope insertion point of " + directive.protoName() + " in " + file);
        }
        StringBuilder members = new StringBuilder();
        for (String member : directive.members()) {
            members.append(member).append("\n\n    ");
        }
        out.insert(insertion, members);
        if (!directive.interfaces().isEmpty()) {
            out.insert(declaration.end(), String.join(", ", directive.interfaces()) + ", ");
        }
        Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
    }

    private ProtoPostprocess() {
    }
}
