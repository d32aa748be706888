// Filter shader of the demo: draw() shows the offscreen canvas through it.
// The canvas is drawn into its top-left quarter (the retro canvas); this shows that quarter over the
// whole window, scaled up 2x, with zoom, lens distortion, shake and an RGB shift of red and blue.
#ifdef GL_ES
precision mediump float;
precision mediump int;
#endif

#define PROCESSING_TEXTURE_SHADER

uniform sampler2D texture;

uniform vec2 glitchOfs;   // shake offset
uniform float zoom;       // scale of the sampled area around its centre (below 1 magnifies)
uniform float distortion; // strength of the barrel distortion
uniform float ammount;    // distance of the red and blue samples, in texture units
uniform float angle;      // direction of that shift, in degrees

varying vec4 vertColor;
varying vec4 vertTexCoord;

void main() {
  // Window position with y down, (0,0) top-left: the canvas texture has GL's bottom-left origin.
  vec2 c = vec2(vertTexCoord.s, 1.0 - vertTexCoord.t) - 0.5;
  c *= 1.0 + distortion * dot(c, c);
  c = c * zoom + glitchOfs;
  vec2 retro = (c + 0.5) * 0.5;
  vec2 tc = vec2(retro.x, 1.0 - retro.y);

  float a = radians(angle);
  vec2 shift = vec2(cos(a), sin(a)) * ammount;
  vec4 mid = texture2D(texture, tc);
  float r = texture2D(texture, tc + shift).r;
  float b = texture2D(texture, tc - shift).b;
  gl_FragColor = vec4(r, mid.g, b, mid.a) * vertColor;
}
