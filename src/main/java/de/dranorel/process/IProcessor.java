package de.dranorel.process;

import de.dranorel.process.config.ProcessConfiguration;

/**
 * Executes the configured process.
 *
 * <p>
 * This public interface specifies a single method that executes
 * the configured process.
 * </p>
 */
public interface IProcessor {

	/**
	 * Execute the generation process.
	 * 
	 * @param config Configuration item used to control the process.
	 * @throws ProcessException When an known unrecoverable processing error occurs.
	 */
	public void execute(final ProcessConfiguration config) throws ProcessException;
}
