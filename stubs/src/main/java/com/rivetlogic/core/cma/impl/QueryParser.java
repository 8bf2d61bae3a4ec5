/*
 * Stand-in for the content repository server: parses the lucene queries the project sends.
 * Terms FIELD:"value" (the field may escape ':' as "\:" or use the {namespace}local form), each
 * with an optional leading '+', joined by AND / OR (AND binds tighter; two terms side by side mean
 * AND) and grouped with parentheses. What a term means is left to the term factory.
 */
package com.rivetlogic.core.cma.impl;

import com.rivetlogic.core.cma.exception.CmaRuntimeException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;

final class QueryParser<T> {

	private final String query;
	private final BiFunction<String, String, Predicate<T>> terms;
	/** Symbols and operators as String, terms as String[] {field, value}. */
	private final List<Object> tokens = new ArrayList<Object>();
	private int position = 0;

	QueryParser(String query, BiFunction<String, String, Predicate<T>> terms) {
		this.query = query;
		this.terms = terms;
		tokenize();
	}

	Predicate<T> parse() {
		Predicate<T> predicate = or();
		if (position < tokens.size()) {
			throw error();
		}
		return predicate;
	}

	private Predicate<T> or() {
		Predicate<T> predicate = and();
		while (accept("OR")) {
			predicate = predicate.or(and());
		}
		return predicate;
	}

	private Predicate<T> and() {
		Predicate<T> predicate = unary();
		while (position < tokens.size() && !"OR".equals(tokens.get(position)) && !")".equals(tokens.get(position))) {
			// Two terms side by side mean AND here. In Lucene they are joined by the default
			// operator, which is OR unless set otherwise, so A B finds either term there but only
			// both here.
			accept("AND");
			predicate = predicate.and(unary());
		}
		return predicate;
	}

	private Predicate<T> unary() {
		// A leading '+' is only skipped and changes nothing. In Lucene it makes the term required,
		// so +A B there finds every A, but here it means A AND B.
		accept("+");
		if (accept("(")) {
			Predicate<T> predicate = or();
			if (!accept(")")) {
				throw error();
			}
			return predicate;
		}
		if (position < tokens.size() && tokens.get(position) instanceof String[]) {
			String[] term = (String[]) tokens.get(position++);
			return terms.apply(term[0], term[1]);
		}
		throw error();
	}

	private boolean accept(String symbol) {
		if (position < tokens.size() && symbol.equals(tokens.get(position))) {
			position++;
			return true;
		}
		return false;
	}

	private void tokenize() {
		int i = 0;
		while (i < query.length()) {
			char c = query.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if ("()+".indexOf(c) >= 0) {
				tokens.add(String.valueOf(c));
				i++;
				continue;
			}
			StringBuilder word = new StringBuilder();
			boolean braced = false;
			for (; i < query.length(); i++) {
				c = query.charAt(i);
				if (c == '\\' && i + 1 < query.length()) {
					word.append(query.charAt(++i));
					continue;
				}
				if (!braced && (Character.isWhitespace(c) || c == '(' || c == ')' || c == '"' || c == ':')) {
					break;
				}
				braced = c == '{' || (braced && c != '}');
				word.append(c);
			}
			if (i < query.length() && query.charAt(i) == ':') {
				i++;
				if (i >= query.length() || query.charAt(i) != '"') {
					throw error();
				}
				StringBuilder value = new StringBuilder();
				for (i++; i < query.length() && query.charAt(i) != '"'; i++) {
					value.append(query.charAt(i) == '\\' && i + 1 < query.length() ? query.charAt(++i) : query.charAt(i));
				}
				if (i++ >= query.length()) {
					throw error();
				}
				tokens.add(new String[] { word.toString(), value.toString() });
			}
			else if (word.toString().matches("AND|OR")) {
				tokens.add(word.toString());
			}
			else {
				throw error();
			}
		}
	}

	private CmaRuntimeException error() {
		return new CmaRuntimeException("Cannot parse the query: " + query);
	}
}
