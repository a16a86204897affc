// Stand-in for the jtpl template engine, which no package registry serves: a small working engine
// written from the app's own calls. Template text marks blocks with <!-- BEGIN: name --> and
// <!-- END: name -->, which may nest, and variables with {name}. assign() sets a variable;
// parse("a.b") renders block b inside block a with the variables assigned so far and appends the
// result to that block's output (so a block parsed twice appears twice); a parent takes its
// children's output when it is parsed. Paths are taken from the top level, or from inside a
// top-level "main" block. out() returns the whole text; a "main" block that was never parsed is
// parsed first. Unassigned variables and unparsed blocks render as nothing.
package net.sourceforge.jtpl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {
	private static final Pattern BLOCK_MARK = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w]+)\\s*-->");
	private static final Pattern VARIABLE = Pattern.compile("\\{([\\w.]+)\\}");

	private final Block mRoot = new Block("");
	private final Map<String, String> mVariables = new HashMap<String, String>();

	public Template(Reader reader) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		int read;
		while ((read = reader.read(buffer)) != -1) {
			text.append(buffer, 0, read);
		}
		reader.close();
		build(text.toString());
	}

	public void assign(String name, String value) {
		mVariables.put(name, value != null ? value : "");
	}

	public void parse(String path) {
		Block block = find(path);
		if (block != null) {
			block.render(mVariables);
		}
	}

	public String out() {
		Block main = mRoot.child("main");
		if (main != null && !main.mParsed) {
			main.render(mVariables);
		}
		StringBuilder result = new StringBuilder();
		mRoot.appendContent(result, mVariables);
		return result.toString();
	}

	private Block find(String path) {
		Block block = mRoot;
		for (String name : path.split("\\.")) {
			block = block != null ? block.child(name) : null;
		}
		if (block == null && !path.startsWith("main.") && mRoot.child("main") != null) {
			return find("main." + path);
		}
		return block;
	}

	private void build(String text) {
		List<Block> open = new ArrayList<Block>();
		open.add(mRoot);
		Matcher matcher = BLOCK_MARK.matcher(text);
		int position = 0;
		while (matcher.find()) {
			Block current = open.get(open.size() - 1);
			current.mParts.add(text.substring(position, matcher.start()));
			position = matcher.end();
			if (matcher.group(1).equals("BEGIN")) {
				Block child = new Block(matcher.group(2));
				current.mParts.add(child);
				open.add(child);
			} else if (open.size() > 1 && current.mName.equals(matcher.group(2))) {
				open.remove(open.size() - 1);
			}
		}
		open.get(open.size() - 1).mParts.add(text.substring(position));
	}

	private static class Block {
		private final String mName;
		private final List<Object> mParts = new ArrayList<Object>();
		private final StringBuilder mOutput = new StringBuilder();
		private boolean mParsed;

		Block(String name) {
			mName = name;
		}

		Block child(String name) {
			for (Object part : mParts) {
				if (part instanceof Block && ((Block) part).mName.equals(name)) {
					return (Block) part;
				}
			}
			return null;
		}

		void render(Map<String, String> variables) {
			appendContent(mOutput, variables);
			mParsed = true;
		}

		/** Appends this block's text with its variables filled and its children's output, which is then cleared. */
		void appendContent(StringBuilder result, Map<String, String> variables) {
			for (Object part : mParts) {
				if (part instanceof Block) {
					Block child = (Block) part;
					result.append(child.mOutput);
					child.mOutput.setLength(0);
				} else {
					Matcher matcher = VARIABLE.matcher((String) part);
					int position = 0;
					while (matcher.find()) {
						result.append((String) part, position, matcher.start());
						String value = variables.get(matcher.group(1));
						result.append(value != null ? value : "");
						position = matcher.end();
					}
					result.append((String) part, position, ((String) part).length());
				}
			}
		}
	}
}
