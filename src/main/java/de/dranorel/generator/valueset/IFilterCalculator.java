package de.dranorel.generator.valueset;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.model.ICodeSystemAccessor;
import de.dranorel.accessors.model.IConceptDefinitionComponentAccessor;
import de.dranorel.accessors.model.IConceptSetFilterComponentAccessor;
import de.dranorel.generator.GeneratorException;

/**
 * Applies the provided filter to the codes in a given code system to identify all matching concepts
 */
public interface IFilterCalculator {

	/**
	 * Determines all concepts in the code system that match the filter.
	 *
	 * @param reference The reference in question
	 * @param filter The filter to apply
	 * @param codeSystemAccessor The code system to take the concepts from
	 * @return The matching concepts
	 * @throws GeneratorException
	 */
	ImmutableList<IConceptDefinitionComponentAccessor> getMatchingConcepts(String reference, IConceptSetFilterComponentAccessor filter,
			ICodeSystemAccessor codeSystemAccessor) throws GeneratorException;
}
