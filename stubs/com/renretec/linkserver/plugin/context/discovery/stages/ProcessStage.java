// Stand-in for the host's discovery wizard stage kind that supplies a value of type T.
package com.renretec.linkserver.plugin.context.discovery.stages;

public interface ProcessStage<T> {
}
