package de.mirorix.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules of one provider: which web-side class to parse instead of an app class, and for which
 * request ids.
 */
public class TransformationRules {
	private final Map<Class<?>, List<TransformationRule<?>>> mRules = new HashMap<Class<?>, List<TransformationRule<?>>>();

	public <T> void add(Class<T> targetClass, TransformationRule<T> rule) {
		List<TransformationRule<?>> rules = mRules.get(targetClass);
		if (rules == null) {
			rules = new ArrayList<TransformationRule<?>>();
			mRules.put(targetClass, rules);
		}
		rules.add(rule);
	}

	/**
	 * The first rule added for the class that applies to the id; null if none does.
	 */
	@SuppressWarnings("unchecked")
	public <T> TransformationRule<T> find(Class<T> targetClass, String identifier) {
		List<TransformationRule<?>> rules = mRules.get(targetClass);
		if (rules != null) {
			for (TransformationRule<?> rule : rules) {
				if (rule.appliesTo(identifier))
					return (TransformationRule<T>) rule;
			}
		}
		return null;
	}

	/**
	 * Parse the source class and hand on what its transform() makes. A wrapped answer is an object
	 * whose fields are arrays of the source class, e.g. {"tour":[...],"poi":[...]}; a single object
	 * is then the first element of the first array.
	 */
	public static class TransformationRule<T> {
		private final Class<? extends ITransformableObject<?>> mSourceClass;
		private final boolean mWrappedInArrays;
		private String mIdentifierPrefix;

		public TransformationRule(Class<? extends ITransformableObject<?>> sourceClass, boolean wrappedInArrays) {
			mSourceClass = sourceClass;
			mWrappedInArrays = wrappedInArrays;
		}

		public TransformationRule<T> restrictToIdentifierPrefix(String prefix) {
			mIdentifierPrefix = prefix;
			return this;
		}

		public boolean appliesTo(String identifier) {
			return mIdentifierPrefix == null || (identifier != null && identifier.startsWith(mIdentifierPrefix));
		}

		public Class<? extends ITransformableObject<?>> getSourceClass() {
			return mSourceClass;
		}

		public boolean isWrappedInArrays() {
			return mWrappedInArrays;
		}
	}
}
