package net.obnevex.jvmon.kpi.factories.special;

import net.obnevex.jvmon.kpi.KpiFactory;

/**
 * Place of the curves specific to the Tuntel deployments. No rule of theirs is known here, so it
 * keeps the no-op defaults of {@link KpiFactory} and adds no curve.
 */
public class TuntelKpiFactory implements KpiFactory {

}
