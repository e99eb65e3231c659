/*
 * Calls the engine's setB0 and then hands control straight to the stored continuation, leaving all
 * terms untouched and never failing.
 */
package cn;

import com.googlecode.prolog_cafe.lang.Operation;
import com.googlecode.prolog_cafe.lang.Predicate;
import com.googlecode.prolog_cafe.lang.Prolog;
import com.googlecode.prolog_cafe.exceptions.PrologException;

/**
 * Predicate to be used to initialize a Prolog engine.
 */

public class PRED_$init_0 extends Predicate.P1 {

	
	public PRED_$init_0(Operation next) {
		this.cont = next;
	}

	@Override
	public Operation exec(Prolog engine) throws PrologException {
		engine.setB0();
		return this.cont;
	}
}
