#!/usr/bin/env python3
"""Stand-in do modelo treinado (yolov8n_640.onnx), que não se tem aqui.

Escreve src/main/assets/yolov8n_640.onnx com as formas do modelo real: entrada [1,3,640,640] RGB 0..1,
saída [1,5,N] com cx, cy, w, h (px do tile) e a nota de pessoa. As caixas saem dos pixels: figuras
escuras sobre a água mais clara. Cada célula de 64 px (passo 32, sobrepostas) dá o centroide e os
segundos momentos dos pixels escuros; só a célula de maior massa entre as vizinhas fica com nota.
Roda com o python3 do Debian (pacote python3-onnx): /usr/bin/python3 stubs/modelo.py
"""
import os
import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

T, C, P = 640, 64, 32          # tile, célula, passo
N = ((T - C) // P + 1) ** 2    # âncoras

def const(nome, v):
    return numpy_helper.from_array(np.array(v, dtype=np.float32), nome)

init = [
    const("escuro", 0.35), const("ganho", 4.0), const("zero", 0.0), const("um", 1.0),
    const("eps", 1e-9), const("doze", 12.0), const("nota", C * C / 100.0),
    const("xs", (np.arange(T) + 0.5).reshape(1, 1, 1, T)),
    const("ys", (np.arange(T) + 0.5).reshape(1, 1, T, 1)),
    numpy_helper.from_array(np.array([1, 1, N], dtype=np.int64), "forma"),
]
pool = dict(kernel_shape=[C, C], strides=[P, P])
n = helper.make_node
nos = [
    n("ReduceMean", ["imagem"], ["cinza"], axes=[1], keepdims=1),
    # massa escura: 1 no preto, 0 a partir do cinza 0.35
    n("Sub", ["escuro", "cinza"], ["d0"]), n("Mul", ["d0", "ganho"], ["d1"]),
    n("Clip", ["d1", "zero", "um"], ["m"]),
    n("Mul", ["m", "xs"], ["mx"]), n("Mul", ["m", "ys"], ["my"]),
    n("Mul", ["mx", "xs"], ["mxx"]), n("Mul", ["my", "ys"], ["myy"]),
] + [n("AveragePool", [a], [a + "_c"], **pool) for a in ("m", "mx", "my", "mxx", "myy")] + [
    n("Add", ["m_c", "eps"], ["massa"]),
    n("Div", ["mx_c", "massa"], ["cx"]), n("Div", ["my_c", "massa"], ["cy"]),
    n("Div", ["mxx_c", "massa"], ["ex2"]), n("Div", ["myy_c", "massa"], ["ey2"]),
    n("Mul", ["cx", "cx"], ["cx2"]), n("Mul", ["cy", "cy"], ["cy2"]),
    n("Sub", ["ex2", "cx2"], ["vx"]), n("Sub", ["ey2", "cy2"], ["vy"]),
    # largura de um retângulo uniforme: sqrt(12·variância + 1)
    n("Mul", ["vx", "doze"], ["vx12"]), n("Mul", ["vy", "doze"], ["vy12"]),
    n("Add", ["vx12", "um"], ["vx1"]), n("Add", ["vy12", "um"], ["vy1"]),
    n("Relu", ["vx1"], ["vxr"]), n("Relu", ["vy1"], ["vyr"]),
    n("Sqrt", ["vxr"], ["w"]), n("Sqrt", ["vyr"], ["h"]),
    # só o máximo local de massa pontua; a nota cresce com a massa (100 px escuros = 1)
    n("MaxPool", ["m_c"], ["mmax"], kernel_shape=[3, 3], strides=[1, 1], pads=[1, 1, 1, 1]),
    n("Equal", ["m_c", "mmax"], ["ehmax"]), n("Cast", ["ehmax"], ["fmax"], to=TensorProto.FLOAT),
    n("Mul", ["m_c", "nota"], ["s0"]), n("Clip", ["s0", "zero", "um"], ["s1"]),
    n("Mul", ["s1", "fmax"], ["score"]),
] + [n("Reshape", [a, "forma"], [a + "_r"]) for a in ("cx", "cy", "w", "h", "score")] + [
    n("Concat", ["cx_r", "cy_r", "w_r", "h_r", "score_r"], ["saida"], axis=1),
]
grafo = helper.make_graph(
    nos, "pessoas_escuras",
    [helper.make_tensor_value_info("imagem", TensorProto.FLOAT, [1, 3, T, T])],
    [helper.make_tensor_value_info("saida", TensorProto.FLOAT, [1, 5, N])], init)
modelo = helper.make_model(grafo, opset_imports=[helper.make_opsetid("", 13)], producer_name="OndaCut stubs")
modelo.ir_version = 7
onnx.checker.check_model(modelo)
destino = os.path.join(os.path.dirname(__file__), "..", "src", "main", "assets", "yolov8n_640.onnx")
onnx.save(modelo, destino)
print("escrito:", os.path.normpath(destino), N, "âncoras")
