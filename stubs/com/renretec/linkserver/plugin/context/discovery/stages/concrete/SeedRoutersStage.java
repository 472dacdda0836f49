// Stand-in for the host's discovery wizard stage kind that supplies seed router addresses.
package com.renretec.linkserver.plugin.context.discovery.stages.concrete;

public class SeedRoutersStage {
}
