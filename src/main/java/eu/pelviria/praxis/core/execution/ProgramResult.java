package eu.pelviria.praxis.core.execution;

/** Holds the execution status of a program */
public class ProgramResult {
	/**
	 * UNSET is given to every program before a run starts; NOT_EXECUTED is given to those skipped.
	 */
	public enum ProgramStatus { UNSET, OK, ERROR, NOT_EXECUTED, UNKNOWN }
}
