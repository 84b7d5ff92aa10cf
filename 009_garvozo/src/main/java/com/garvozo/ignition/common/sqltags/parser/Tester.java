/*
 * Parses one sample path whose bracketed prefix holds a source and a system, prints the source,
 * then prints the path and each ancestor returned by getParentPath until it returns null.
 */
package com.garvozo.ignition.common.sqltags.parser;

import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.io.IOException;

public class Tester {

    public static void main(String[] args) {

        try {
            TagPath path = TagPathParser.parse("[Client/mysys]abc/:N89");

            System.out.println(String.format("Source: %s", path.getSource()));

            // A do-while prints the parsed path itself before its first parent is fetched.
            do {
                System.out.println(path);
            } while ((path = path.getParentPath()) != null);
            System.out.println("--top");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
