/* Bulk data transfer scheduling model, run by tjm.GLPKSolver:
 *   glpsol --exact --math config/BDTS.mod --data <file>
 * Each path gets a rate in each of its intervals; in each interval the paths
 * that cross a constrained link stay within its capacity; each request
 * delivers a served share of its volume; the shares served are maximised.
 * Units: volumes in bits, interval lengths in seconds, rates in bit/s. */

param IntervalNumber, integer, >= 1;
param RequestNumber, integer, >= 1;
param PathNumber, integer, >= 1;
param LinkNumber, integer, >= 1;

set Intervals := 1..IntervalNumber;
set Requests := 1..RequestNumber;
set Paths := 1..PathNumber;
set Links := 1..LinkNumber;

set RequestPaths{Requests} within Paths;
set PathLinks{Paths} within Links;
set PathInterval{Paths} within Intervals;

param RequestedVolume{Requests} >= 0;
param IntervalLength{Intervals} > 0;
param LinkCapacity{Links, Intervals} >= 0;
param LinkConstrainedQ{Links, Intervals} binary;

var Rate{p in Paths, i in PathInterval[p]} >= 0;
var Served{Requests} >= 0, <= 1;

maximize SharesServed: sum{r in Requests} Served[r];

s.t. Capacity{l in Links, i in Intervals: LinkConstrainedQ[l, i] = 1}:
	sum{p in Paths: l in PathLinks[p] and i in PathInterval[p]} Rate[p, i]
		<= LinkCapacity[l, i];

s.t. Volume{r in Requests}:
	sum{p in RequestPaths[r], i in PathInterval[p]} Rate[p, i] * IntervalLength[i]
		= Served[r] * RequestedVolume[r];

solve;

/* The result, read by xml.GLPKParser: instants in whole seconds from the
 * start of the first interval. A request that gets no rate has no profile.
 * The final comment opener hides the rest of glpsol's output. */
set RequestInterval{r in Requests} := setof{p in RequestPaths[r], i in PathInterval[p]} i;
param IntervalStart{i in Intervals} := sum{j in Intervals: j < i} IntervalLength[j];

printf '<glpk satisfied="%d">\n', round(sum{r in Requests: Served[r] >= 1 - 1e-9} 1);
for {r in Requests: Served[r] > 0} {
	printf '<profile reqid="%d">\n', r;
	printf{i in RequestInterval[r]} '<step instant="%d" rate="%.15g"/>\n',
		round(IntervalStart[i]), sum{p in RequestPaths[r]: i in PathInterval[p]} Rate[p, i];
	printf '<step instant="%d" rate="0"/>\n',
		round(max{i in RequestInterval[r]} (IntervalStart[i] + IntervalLength[i]));
	printf '</profile>\n';
}
printf '<!--\n';

end;
